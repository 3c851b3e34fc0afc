/*
 * Adds three export actions to the asset application. Each one turns the current query's where
 * clause into a URL-encoded search string and opens a JSP in a modal window. Each action first
 * stores the where clause in the HTTP session as F_QBE and rejects an empty query. It then counts
 * the matching ASSET rows to build a prompt and asks a yes/no/cancel question through the
 * framework's exception-driven dialog. The msgRet field carries the answer from the first call,
 * which throws to show the dialog, to the call made after the user responds.
 */
package com.caldevo.webclient.beans.asset;

import com.caldevo.app.util.StringUtil;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;

public class AssetAppBean extends psdi.webclient.beans.asset.AssetAppBean {
	
	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.sql.LOCATION.LOCATIONS");	
	/**
	 * Holds the user's dialog answer across the two passes of an action, and -1 means no answer
	 * has been read yet. All three actions share it, so each YES, NO or CANCEL branch sets it back
	 * to -1 for the next action.
	 */
	private int msgRet=-1;
	
	/**
	 * Exports the assets matching the current query with no extra filter and sends the where
	 * clause to ExpAsset.jsp.
	 */
	public int EXPASSET() throws java.rmi.RemoteException, MXException{	
    	DataBean results = app.getResultsBean();
        String qbeStr = results.getCompleteWhere();

        clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);
        String url = "";
        String hostname=MXServer.getMXServer().getProperty("mxe.hostname");
        String[] param = new String[3];
        
        param[0]="請設定匯出條件!!";
        // An empty where clause means no query was set, so the action stops here with the
        // expselect message.
        if(qbeStr.equals(""))
        {
        	throw new MXApplicationException("CustomMsg", "expselect",param);   
        }        
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET",clientSession.getUserInfo());
		assetSet.setWhere(qbeStr);	
		assetSet.reset();
		// The count goes into the prompt only when at least one asset matches. Otherwise param[0]
		// keeps the text set above.
		if(assetSet.getMbo(0)!=null) {
			param[0]="是否匯出匯出初始資料 筆數  "+assetSet.count();
		}
		// On first entry msgRet is -1, so this asks the framework for a stored answer to
		// deletecontinueid2. The value stays negative until the user has replied.
		if(this.msgRet<0){
			this.msgRet = MXApplicationYesNoCancelException.getUserInput("deletecontinueid2", MXServer.getMXServer(),
	                clientSession.getUserInfo());
		 }
	    // With no answer yet, throwing shows the yes/no/cancel dialog, and the action runs again
	    // once the user answers.
	    if (msgRet < 0) {
	    	throw new MXApplicationYesNoCancelException("deletecontinueid2",
	                "CustomMsg", "cancelorwaitrev",param);
	    }
	    if (msgRet == MXApplicationYesNoCancelException.YES) {    	

			// StringUtil converts and encodes the where clause so it can travel as the searchStr
			// query parameter.
			String searchStr=StringUtil.string2Unicode(qbeStr);
			searchStr=StringUtil.encode(searchStr);		
			url = "http://"+hostname+"/maximo/webclient/utility/ExpAsset.jsp?searchStr="+searchStr;   	
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";    	
			msgRet=-1;
			clientSession.getCurrentApp().openURL(url, true, null, options);
	    } else if ((msgRet == MXApplicationYesNoCancelException.CANCEL) || (msgRet == MXApplicationYesNoCancelException.NO)) {
	    			msgRet=-1;
		    }
	    return 1;
	}
	
	/**
	 * Works like EXPASSET but limits the export to assets that have a location and opens
	 * ExpAMIChange.jsp. Off the list tab, only the record on screen is exported.
	 */
	public int EXPJP2() throws java.rmi.RemoteException, MXException{		
    	DataBean results = app.getResultsBean();
        String qbeStr = results.getCompleteWhere();

        clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);
        String url = "";
        String hostname=MXServer.getMXServer().getProperty("mxe.hostname");
        String[] param = new String[3];
        
        param[0]="請設定匯出條件!!";
        if(qbeStr.equals(""))
        {
        	throw new MXApplicationException("CustomMsg", "expselect",param);   
        }
        
		// Append the location condition inside the closing parenthesis of the where clause
		qbeStr = qbeStr.substring(0, qbeStr.length()-1);
		// The last character was dropped above, so a clause such as (status = 'X') becomes (status
		// = 'X' AND LOCATION IS NOT null). The clause must end with ')' for this to work.
		qbeStr = qbeStr+" AND LOCATION IS NOT null)";		
		
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET",clientSession.getUserInfo());
		assetSet.setWhere(qbeStr);	
		assetSet.reset();
		MboRemote assetMbo=null;
		// Off the list tab, the current record of the main data bean is the one exported, and the
		// prompt shows no count.
		if(!app.onListTab()) {
			assetMbo = app.getDataBean().getMbo();
			param[0]="是否匯出此筆AMI異動資料 ";
			
		}
		else{
			if(assetSet.getMbo(0)!=null) {
				param[0]="是否匯出AMI異動資料 筆數  "+assetSet.count();
			}
		}
		if(this.msgRet<0){
			this.msgRet = MXApplicationYesNoCancelException.getUserInput("deletecontinueid2", MXServer.getMXServer(),
	                clientSession.getUserInfo());
		 }
	    if (msgRet < 0) {
	    	throw new MXApplicationYesNoCancelException("deletecontinueid2",
	                "CustomMsg", "cancelorwaitrev",param);
	    }
	    if (msgRet == MXApplicationYesNoCancelException.YES) {    	    	
	    	String searchStr = "";
			if(!app.onListTab()) {				
				// Builds a where clause for just that asset by number and location, doubling
				// single quotes so the values stay literal strings.
				qbeStr="(ASSETNUM= '"+assetMbo.getString("assetnum").replace("'", "''")+"'";
				qbeStr=qbeStr+" AND LOCATION= '"+assetMbo.getString("location").replace("'", "''")+"')";						
				searchStr=StringUtil.string2Unicode(qbeStr);
				searchStr=StringUtil.encode(searchStr);
			}else{			
				searchStr=StringUtil.string2Unicode(qbeStr);
				searchStr=StringUtil.encode(searchStr);			
			}	
			url = "http://"+hostname+"/maximo/webclient/utility/ExpAMIChange.jsp?searchStr="+searchStr;   	
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
			clientSession.getCurrentApp().openURL(url, true, null, options);
			msgRet=-1;
	    } else if ((msgRet == MXApplicationYesNoCancelException.CANCEL) || (msgRet == MXApplicationYesNoCancelException.NO)) {
    			msgRet=-1;
	    }
	    return 1;	
	}
	/**
	 * Follows the same flow as EXPJP2 but opens ExpHESChange.jsp. It upper-cases the where clause,
	 * and an empty result on the list tab stops with exportnodata before any prompt.
	 */
	public int EXPJP3() throws java.rmi.RemoteException, MXException{
		
    	DataBean results = app.getResultsBean();
        String qbeStr = results.getCompleteWhere();
        clientSession.getRequest().getSession().setAttribute("F_QBE", qbeStr);
        String url = "";
        String hostname=MXServer.getMXServer().getProperty("mxe.hostname");
        String[] param = new String[3];
        param[0]="請設定匯出條件!!";
        if(qbeStr.equals(""))
        {
        	throw new MXApplicationException("CustomMsg", "expselect",param);   
        }    
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET",clientSession.getUserInfo());		
		// Append the location condition inside the closing parenthesis of the where clause
		qbeStr = qbeStr.substring(0, qbeStr.length()-1);
		qbeStr = qbeStr+" AND LOCATION IS NOT NULL)";
		// Upper-casing changes the whole clause, including any literal values inside it.
		qbeStr=qbeStr.toUpperCase();
		assetSet.setWhere(qbeStr);	
		assetSet.reset();
		MboRemote assetMbo=null;
		if(!app.onListTab()) {
			assetMbo = app.getDataBean().getMbo();
			param[0]="是否匯出此筆HES異動資料 ";
			
		}
		else{			
			// On the list tab, finding no matching asset throws exportnodata at once, so the user
			// is never asked to confirm an empty export.
			if(assetSet.getMbo(0)==null)			
			{	
				param[0]="無符合條件資料，請確認!! "+assetSet.count();
				throw new MXApplicationYesNoCancelException("deletecontinueid2",
		                "CustomMsg", "exportnodata",param);
			}
			param[0]="是否匯出HES異動資料 筆數  "+assetSet.count();
			
		}
		if(this.msgRet<0){
			this.msgRet = MXApplicationYesNoCancelException.getUserInput("deletecontinueid2", MXServer.getMXServer(),
	                clientSession.getUserInfo());
		 }
	    if (msgRet < 0) {
	    	throw new MXApplicationYesNoCancelException("deletecontinueid2",
	                "CustomMsg", "cancelorwaitrev",param);
	    }
		
	    if (msgRet == MXApplicationYesNoCancelException.YES) {    	    	
	    	String searchStr = "";
			if(!app.onListTab()) {				
				qbeStr="(ASSETNUM= '"+assetMbo.getString("assetnum").replace("'", "''")+"'";
				qbeStr=qbeStr+" AND LOCATION= '"+assetMbo.getString("location").replace("'", "''")+"')";						
				searchStr=StringUtil.string2Unicode(qbeStr);
				searchStr=StringUtil.encode(searchStr);
			}else{			
				searchStr=StringUtil.string2Unicode(qbeStr);
				searchStr=StringUtil.encode(searchStr);			
			}	
			url = "http://"+hostname+"/maximo/webclient/utility/ExpHESChange.jsp?searchStr="+searchStr;   	
			String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";
			clientSession.getCurrentApp().openURL(url, true, null, options);
			msgRet=-1;
	    } else if ((msgRet == MXApplicationYesNoCancelException.CANCEL) || (msgRet == MXApplicationYesNoCancelException.NO)) {
    			msgRet=-1;
	    }
	    return 1;	

	}
	

}
