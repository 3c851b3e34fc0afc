/*
 * Runs the spatial configuration check from the web client and writes its message output into the
 * bean's status field. startCheckConfig picks a log folder, then calls setup, process and
 * endProcess on one CheckConfig in that order. Failures are added to its messages through
 * handleException rather than thrown, so a failing check still fills the status field.
 */
package psdi.pluss.webclient.beans.plussmngr;

import java.io.File;
import java.rmi.RemoteException;

import psdi.app.doclink.DoclinkServiceRemote;
import psdi.pluss.checkconfig.CheckConfig;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Startup check config
 *
 */
public class PlusSCheckConfigStatusBean extends DataBean
{
    /**
     * Runs the check config utility and shows its messages in the status field.
     */
    public int startCheckConfig() throws MXException, RemoteException
    {
        MXSession session = clientSession.getMXSession();
        DoclinkServiceRemote doclinkService = (DoclinkServiceRemote) session.getMXServerRemote().lookup("DOCLINK");
        String logPath = doclinkService.getDefaultFilePath("logSpatial", session.getUserInfo());
        // Falls back first to the mxe.doclink.doctypes.defpath property, then to a fixed folder,
        // such as /DOCLINKS/default where the separator is a slash.
        if (WebClientRuntime.isNull(logPath))
        {
            // set default file path
            logPath = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
            if (WebClientRuntime.isNull(logPath))
                logPath = File.separator+"DOCLINKS"+File.separator+"default";
        }
        
        // start the check config utility
        CheckConfig cc = new CheckConfig(MXServer.getMXServer());
        // Passed to endProcess so it knows whether setup or process threw.
        boolean failed = false;
        try
        {
            cc.setup(logPath);
            cc.process();
        }
        catch (Exception e)
        {
            failed = true;
            handleException(cc, e);
        }
        finally
        {
            // endProcess runs on success and failure alike; an exception it throws is dropped so
            // the status is still set.
            try { cc.endProcess(failed); } catch (Exception e) {}
        }
        getMbo().setValue("status", cc.getMsg().toString());
        getMbo().getString("status");
        // Lets the screen pick up the new status value.
        fireDataChangedEvent();
        return 1;
    }

    /**
     * Prints the exception and adds its message to the check config messages.
     */
    private static void handleException(CheckConfig cc, Exception e)
    {
        e.printStackTrace();
        // Application exceptions go through showMXException; any other exception adds only its
        // message text.
        if(e instanceof MXApplicationException)
        {
            cc.showMXException((MXApplicationException)e);
        }
        else
        {
            cc.showMsg(e.getMessage());
        }
    }

}
