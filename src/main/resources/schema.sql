-- The database of the host stand-in: the host's catalogue, then the objects the jobs use.
-- YORN (yes/no) attributes are SMALLINT 0/1. Unique ids come from MAXSEQ.
create sequence MAXSEQ start with 100000;

create table MAXOBJECT (OBJECTNAME varchar(30) primary key, CLASSNAME varchar(200), UNIQUECOLUMNNAME varchar(30), PERSISTENT smallint default 1);
create table MAXATTRIBUTE (OBJECTNAME varchar(30), ATTRIBUTENAME varchar(50), MAXTYPE varchar(20), PRIMARYKEYCOLSEQ integer);
create table MAXRELATIONSHIP (NAME varchar(50), PARENT varchar(30), CHILD varchar(30), WHERECLAUSE varchar(2000));
create table SYNONYMDOMAIN (SYNONYMDOMAINID bigint primary key, DOMAINID varchar(30), MAXVALUE varchar(50), VALUE varchar(50), DEFAULTS smallint default 0);
create table MAXVARS (MAXVARSID bigint primary key, VARNAME varchar(30), VARVALUE varchar(250), ORGID varchar(8), SITEID varchar(8));
-- Messages shown as questions: OPTIONS holds their buttons (8 yes, 16 no, 4 cancel, 2 ok).
create table MAXMESSAGES (MSGGROUPNAME varchar(30), MSGKEY varchar(50), OPTIONS integer);
-- Default values of attributes (MboValue.getDefault).
create table ATTRIBUTEDEFAULT (OBJECTNAME varchar(30), ATTRIBUTENAME varchar(50), DEFAULTVALUE varchar(250));

-- Work zones
create table WORKZONE (WORKZONEID bigint primary key, WORKZONE varchar(30), DESCRIPTION varchar(100), TYPE varchar(30), ORGID varchar(8));
insert into MAXOBJECT values ('WORKZONE', null, 'WORKZONEID', 1);

-- Labor and their crafts
create table LABOR (LABORID bigint primary key, LABORCODE varchar(30), WORKZONE varchar(30), ORGID varchar(8));
create table LABORCRAFTRATE (LABORCRAFTRATEID bigint primary key, LABORCODE varchar(30), CRAFT varchar(30), ORGID varchar(8));
insert into MAXOBJECT values ('LABOR', null, 'LABORID', 1);
insert into MAXOBJECT values ('LABORCRAFTRATE', null, 'LABORCRAFTRATEID', 1);
insert into MAXRELATIONSHIP values ('LABORCRAFTRATE', 'LABOR', 'LABORCRAFTRATE', 'laborcode = :laborcode and orgid = :orgid');

-- Shared host objects
create table LOCATIONS (LOCATIONSID bigint primary key, LOCATION varchar(30), DESCRIPTION varchar(100), TYPE varchar(16), CHANGEDATE timestamp, PLUSSFEATURECLASS varchar(30), PLUSSISGIS smallint default 0, LONGITUDEX decimal(20,8), LATITUDEY decimal(20,8), SITEID varchar(8), ORGID varchar(8));
-- served by the spatial locations, which extend the host's
insert into MAXOBJECT values ('LOCATIONS', 'psdi.pluss.app.location.PlusSLocationSet', 'LOCATIONSID', 1);
create table CONTRACTLINE (CONTRACTLINEID bigint primary key, CONTRACTNUM varchar(30), PLUSDCUNAME varchar(30), DESCRIPTION varchar(100), ORGID varchar(8));
insert into MAXOBJECT values ('CONTRACTLINE', 'psdi.app.contract.ContractLineSet', 'CONTRACTLINEID', 1);
create table ITEM (ITEMID bigint primary key, ITEMNUM varchar(30), DESCRIPTION varchar(100), CONDITIONENABLED smallint default 0, ITEMSETID varchar(8));
insert into MAXOBJECT values ('ITEM', 'psdi.app.item.ItemSet', 'ITEMID', 1);
create table CLASSSTRUCTURE (CLASSSTRUCTUREUID bigint primary key, CLASSSTRUCTUREID varchar(20), CLASSIFICATIONID varchar(30), DESCRIPTION varchar(100), ORGID varchar(8));
insert into MAXOBJECT values ('CLASSSTRUCTURE', 'psdi.app.assetcatalog.ClassStructureSet', 'CLASSSTRUCTUREUID', 1);
create table ASSET (ASSETID bigint primary key, ASSETNUM varchar(30), DESCRIPTION varchar(100), LOCATION varchar(30), STATUS varchar(20), PARENT varchar(30), ITEMNUM varchar(30), ITEMSETID varchar(8), CONDITIONCODE varchar(30), PLUSDMETERTYPE varchar(20), PLUSDSAMPLINGGROUP varchar(30), PLUSDTESTDATE timestamp, PLUSDTESTRESULT varchar(20), ZZ_CN varchar(30), ZZ_PD timestamp, ZZ_ETD timestamp, ZZ_ETA timestamp, ZZ_CONTRACT_KIND varchar(2), ZZ_SECTOR varchar(2), ZZ_REMOVEMARK varchar(1), ZZ_METERTYPE varchar(2), ZZ_HES_CODE varchar(100), ZZ_CHANGEDATE timestamp, PLUSSFEATURECLASS varchar(30), PLUSSISGIS smallint default 0, SITEID varchar(8), ORGID varchar(8));
-- served by the customer's asset set, whose rows are meter assets (both casts hold)
insert into MAXOBJECT values ('ASSET', 'com.caldevo.app.asset.AssetSet', 'ASSETID', 1);
create table WORKORDER (WORKORDERID bigint primary key, WONUM varchar(30), DESCRIPTION varchar(100), ASSETNUM varchar(30), LOCATION varchar(30), JPNUM varchar(30), STATUS varchar(20), PARENT varchar(30), ISTASK smallint default 0, TASKID integer, PLUSSFEATURECLASS varchar(30), PLUSSISGIS smallint default 0, PLUSDPREREQ smallint default 0, PLUSDPREDTASKS varchar(250), PLUSDSUCCTASKS varchar(250), HASCHILDREN smallint default 0, PARENTCHGSSTATUS smallint default 0, SITEID varchar(8), ORGID varchar(8));
create table JOBPLAN (JOBPLANID bigint primary key, JPNUM varchar(30), DESCRIPTION varchar(100), SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('JOBPLAN', null, 'JOBPLANID', 1);
insert into MAXOBJECT values ('WORKORDER', 'psdi.plusd.app.workorder.PlusDWOSet', 'WORKORDERID', 1);
create table SR (TICKETUID bigint primary key, TICKETID varchar(30), DESCRIPTION varchar(100), ASSETNUM varchar(30), LOCATION varchar(30), STATUS varchar(20), PLUSSFEATURECLASS varchar(30), PLUSSISGIS smallint default 0, SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('SR', 'psdi.pluss.app.sr.PlusSSRSet', 'TICKETUID', 1);
create table WPMATERIAL (WPMATERIALID bigint primary key, WONUM varchar(30), ITEMNUM varchar(30), ITEMQTY decimal(10,2), UNITCOST decimal(10,2), LINECOST decimal(12,2), LOCATION varchar(30), SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('WPMATERIAL', null, 'WPMATERIALID', 1);
insert into MAXRELATIONSHIP values ('WPMATERIAL', 'WORKORDER', 'WPMATERIAL', 'wonum = :wonum and siteid = :siteid');
create table WPLABOR (WPLABORID bigint primary key, WONUM varchar(30), CRAFT varchar(30), LABORHRS decimal(10,2), RATE decimal(10,2), LINECOST decimal(12,2), SITEID varchar(8), ORGID varchar(8));
create table WPTOOL (WPTOOLID bigint primary key, WONUM varchar(30), ITEMNUM varchar(30), ITEMQTY decimal(10,2), RATE decimal(10,2), LINECOST decimal(12,2), SITEID varchar(8), ORGID varchar(8));
create table WPSERVICE (WPSERVICEID bigint primary key, WONUM varchar(30), ITEMNUM varchar(30), ITEMQTY decimal(10,2), UNITCOST decimal(10,2), LINECOST decimal(12,2), SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('WPLABOR', null, 'WPLABORID', 1);
insert into MAXOBJECT values ('WPTOOL', null, 'WPTOOLID', 1);
insert into MAXOBJECT values ('WPSERVICE', null, 'WPSERVICEID', 1);
insert into MAXRELATIONSHIP values ('WPLABOR', 'WORKORDER', 'WPLABOR', 'wonum = :wonum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('WPTOOL', 'WORKORDER', 'WPTOOL', 'wonum = :wonum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('WPSERVICE', 'WORKORDER', 'WPSERVICE', 'wonum = :wonum and siteid = :siteid');
-- the work order statuses in which its work plan can be edited, per organization
create table WPEDITSETTING (WPEDITSETTINGID bigint primary key, STATUS varchar(20), ORGID varchar(8));
insert into MAXOBJECT values ('WPEDITSETTING', null, 'WPEDITSETTINGID', 1);
insert into MAXRELATIONSHIP values ('WPEDITSETTING', 'WORKORDER', 'WPEDITSETTING', 'status = :status and orgid = :orgid');
create table JOBMATERIAL (JOBMATERIALID bigint primary key, JPNUM varchar(30), ITEMNUM varchar(30), ITEMQTY decimal(10,2), LOCATION varchar(30), ORGID varchar(8));
insert into MAXOBJECT values ('JOBMATERIAL', null, 'JOBMATERIALID', 1);
create table METER (METERID bigint primary key, METERNAME varchar(30), METERTYPE varchar(20), DESCRIPTION varchar(100));
insert into MAXOBJECT values ('METER', null, 'METERID', 1);
create table PO (POID bigint primary key, PONUM varchar(30), DESCRIPTION varchar(100), STATUS varchar(20), RECEIPTS varchar(20), SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('PO', null, 'POID', 1);
create table MATRECTRANS (MATRECTRANSID bigint primary key, PONUM varchar(30), ITEMNUM varchar(30), QUANTITY decimal(10,2), ROTASSETNUM varchar(30), SITEID varchar(8));
insert into MAXOBJECT values ('MATRECTRANS', null, 'MATRECTRANSID', 1);
insert into MAXRELATIONSHIP values ('MATRECTRANS', 'PO', 'MATRECTRANS', 'ponum = :ponum and siteid = :siteid');
create table INVUSE (INVUSEID bigint primary key, INVUSENUM varchar(30), DESCRIPTION varchar(100), STATUS varchar(20), RECEIPTS varchar(20), SITEID varchar(8));
create table INVUSELINE (INVUSELINEID bigint primary key, INVUSENUM varchar(30), INVUSELINENUM integer, ITEMNUM varchar(30), ITEMSETID varchar(8), FROMSTORELOC varchar(30), FROMCONDITIONCODE varchar(30), SITEID varchar(8));
create table INVUSELINESPLIT (INVUSELINESPLITID bigint primary key, INVUSENUM varchar(30), INVUSELINENUM integer, ITEMNUM varchar(30), ITEMSETID varchar(8), FROMSTORELOC varchar(30), ROTASSETNUM varchar(30), SITEID varchar(8));
insert into MAXOBJECT values ('INVUSE', null, 'INVUSEID', 1);
insert into MAXOBJECT values ('INVUSELINE', null, 'INVUSELINEID', 1);
insert into MAXOBJECT values ('INVUSELINESPLIT', 'psdi.app.inventory.InvUseLineSplitSet', 'INVUSELINESPLITID', 1);
insert into MAXRELATIONSHIP values ('INVUSELINE', 'INVUSE', 'INVUSELINE', 'invusenum = :invusenum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('LINESPLIT', 'INVUSELINE', 'INVUSELINESPLIT', 'invusenum = :invusenum and invuselinenum = :invuselinenum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('ITEM', 'INVUSELINE', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid');
-- purchase contracts are the contracts of type PURCHASE
create table CONTRACT (CONTRACTID bigint primary key, CONTRACTNUM varchar(30), CONTRACTTYPE varchar(20), DESCRIPTION varchar(100), STATUS varchar(20), ORGID varchar(8));
create view PURCHVIEW as select * from CONTRACT where CONTRACTTYPE = 'PURCHASE';
insert into MAXOBJECT values ('CONTRACT', null, 'CONTRACTID', 1);
insert into MAXOBJECT values ('PURCHVIEW', 'psdi.app.contract.purch.PurchViewSet', 'CONTRACTID', 1);
insert into MAXRELATIONSHIP values ('CONTRACTLINE', 'PURCHVIEW', 'CONTRACTLINE', 'contractnum = :contractnum and orgid = :orgid');
create table TOOLTRANS (TOOLTRANSID bigint primary key, WONUM varchar(30), ITEMNUM varchar(30), PLUSCTECHNICIAN varchar(30), SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('TOOLTRANS', 'psdi.app.tool.ToolTransSet', 'TOOLTRANSID', 1);
insert into MAXRELATIONSHIP values ('TOOLTRANS', 'WORKORDER', 'TOOLTRANS', 'wonum = :wonum and siteid = :siteid');

-- CU library: the CU versions (PLUSDCU), one control row per CU name with its active and pending
-- version, the CU structure (parent version to child CU), the material, service, labor, tool and
-- spec rows of a version, and its status history.
create table PLUSDCU (PLUSDCUID bigint primary key, CUNAME varchar(30), CUVERSION integer, STATUS varchar(20), STATUSDATE timestamp, WFACTIVE smallint default 0, HISTORYFLAG smallint default 0, CUUPDATESET varchar(30), CULEVELNUM integer, CLASSSTRUCTUREID varchar(20), ITEMSETID varchar(8), ORGID varchar(8));
create table PLUSDCUCONTROL (PLUSDCUCONTROLID bigint primary key, CUNAME varchar(30), ACTIVEVERSION integer, PENDINGVERSION integer, ORGID varchar(8));
create table PLUSDCUDETAIL (PLUSDCUDETAILID bigint primary key, PARENTCUNAME varchar(30), PARENTCUVERSION integer, CHILDCUNAME varchar(30), CHILDCUVERSION integer, VERSION integer, ORGID varchar(8));
create table PLUSDCUMATERIAL (PLUSDCUMATERIALID bigint primary key, CUNAME varchar(30), CUVERSION integer, ITEMNUM varchar(30), QUANTITY decimal(10,2), UNITCOST decimal(10,2), ORGID varchar(8));
create table PLUSDCUSERVICE (PLUSDCUSERVICEID bigint primary key, CUNAME varchar(30), CUVERSION integer, ITEMNUM varchar(30), QUANTITY decimal(10,2), UNITCOST decimal(10,2), ORGID varchar(8));
create table PLUSDCULABOR (PLUSDCULABORID bigint primary key, CUNAME varchar(30), CUVERSION integer, CRAFT varchar(30), QUANTITY decimal(10,2), RATE decimal(10,2), ORGID varchar(8));
create table PLUSDCUTOOL (PLUSDCUTOOLID bigint primary key, CUNAME varchar(30), CUVERSION integer, ITEMNUM varchar(30), QUANTITY decimal(10,2), RATE decimal(10,2), ORGID varchar(8));
create table PLUSDCUSPEC (PLUSDCUSPECID bigint primary key, CUNAME varchar(30), CUVERSION integer, ORGID varchar(8));
create table PLUSDCUSTATUS (PLUSDCUSTATUSID bigint primary key, CUNAME varchar(30), CUVERSION integer, STATUS varchar(20), CHANGEDATE timestamp, CHANGEBY varchar(30), ORGID varchar(8));
insert into MAXOBJECT values ('PLUSDCU', 'psdi.plusd.app.plusdculib.PlusDCUSet', 'PLUSDCUID', 1);
insert into MAXOBJECT values ('PLUSDCUCONTROL', 'psdi.plusd.app.plusdculib.PlusDCUControlSet', 'PLUSDCUCONTROLID', 1);
insert into MAXOBJECT values ('PLUSDCUDETAIL', 'psdi.plusd.app.plusdculib.PlusDCUDetailSet', 'PLUSDCUDETAILID', 1);
insert into MAXOBJECT values ('PLUSDCUMATERIAL', null, 'PLUSDCUMATERIALID', 1);
insert into MAXOBJECT values ('PLUSDCUSERVICE', null, 'PLUSDCUSERVICEID', 1);
insert into MAXOBJECT values ('PLUSDCULABOR', null, 'PLUSDCULABORID', 1);
insert into MAXOBJECT values ('PLUSDCUTOOL', null, 'PLUSDCUTOOLID', 1);
insert into MAXOBJECT values ('PLUSDCUSPEC', null, 'PLUSDCUSPECID', 1);
insert into MAXOBJECT values ('PLUSDCUSTATUS', 'psdi.plusd.app.plusdculib.PlusDCUStatusSet', 'PLUSDCUSTATUSID', 1);
-- the row of the CU tree's drilldown section
insert into MAXOBJECT values ('PLUSDCUDRILLDOWN', null, null, 0);
insert into MAXATTRIBUTE values ('PLUSDCUDRILLDOWN', 'CUNAME', 'ALN', null);
insert into MAXRELATIONSHIP values ('PLUSDCUCONTROL', 'PLUSDCU', 'PLUSDCUCONTROL', 'cuname = :cuname');
insert into MAXRELATIONSHIP values ('CU', 'PLUSDCU', 'PLUSDCU', 'cuname = :cuname');
-- the structure of this version (it is the parent)
insert into MAXRELATIONSHIP values ('PLUSDCUDETAIL', 'PLUSDCU', 'PLUSDCUDETAIL', 'parentcuname = :cuname and parentcuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUDETAIL2', 'PLUSDCU', 'PLUSDCUDETAIL', 'parentcuname = :cuname and parentcuversion = :cuversion');
-- the details of other CUs that name this version as their child
insert into MAXRELATIONSHIP values ('PLUSDCUDETAIL4', 'PLUSDCU', 'PLUSDCUDETAIL', 'childcuname = :cuname and childcuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUDET9', 'PLUSDCU', 'PLUSDCUDETAIL', 'childcuname = :cuname and childcuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUMATERIAL', 'PLUSDCU', 'PLUSDCUMATERIAL', 'cuname = :cuname and cuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUSERVICE', 'PLUSDCU', 'PLUSDCUSERVICE', 'cuname = :cuname and cuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCULABOR', 'PLUSDCU', 'PLUSDCULABOR', 'cuname = :cuname and cuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUTOOL', 'PLUSDCU', 'PLUSDCUTOOL', 'cuname = :cuname and cuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUSPEC', 'PLUSDCU', 'PLUSDCUSPEC', 'cuname = :cuname and cuversion = :cuversion');
insert into MAXRELATIONSHIP values ('PLUSDCUSTATUS', 'PLUSDCU', 'PLUSDCUSTATUS', 'cuname = :cuname and cuversion = :cuversion');
-- from a detail: the versions of its child CU, the child's control row, and the parent version
-- while it is active or pending
insert into MAXRELATIONSHIP values ('PLUSDCUDETAIL3', 'PLUSDCUDETAIL', 'PLUSDCU', 'cuname = :childcuname');
insert into MAXRELATIONSHIP values ('PLUSDCUDET8', 'PLUSDCUDETAIL', 'PLUSDCU', 'cuname = :childcuname');
insert into MAXRELATIONSHIP values ('PLUSDCUCONTROLDET', 'PLUSDCUDETAIL', 'PLUSDCUCONTROL', 'cuname = :childcuname');
insert into MAXRELATIONSHIP values ('PLUSDCUDET5', 'PLUSDCUDETAIL', 'PLUSDCU', 'cuname = :parentcuname and cuversion = :parentcuversion and status in (''ACTIVE'', ''PENDING'')');
insert into MAXRELATIONSHIP values ('PLUSDCU', 'CLASSSTRUCTURE', 'PLUSDCU', 'classstructureid = :classstructureid');
insert into SYNONYMDOMAIN values (1001, 'PLUSDCUSTATUS', 'PENDING', 'PENDING', 1);
insert into SYNONYMDOMAIN values (1002, 'PLUSDCUSTATUS', 'ACTIVE', 'ACTIVE', 1);
insert into SYNONYMDOMAIN values (1003, 'PLUSDCUSTATUS', 'INACTIVE', 'INACTIVE', 1);
insert into MAXVARS values (1001, 'CUEVRSNCTRLLVL', '1', null, null);
insert into MAXMESSAGES values ('system', 'deletecontinue', 24);
insert into MAXMESSAGES values ('plusdculib', 'activever', 24);
insert into MAXMESSAGES values ('plusdculib', 'activecu', 24);

-- GIS groundwork: attached documents (the map snapshot), the value list of their document type,
-- and the layers the map-server stand-in (stubs/mapserver) serves, each from its feature table
-- (OBJECTID, attributes, SHAPE holding the geometry JSON).
create table DOCLINKS (DOCLINKSID bigint primary key, OWNERTABLE varchar(30), OWNERID bigint, DOCUMENT varchar(20), DOCTYPE varchar(16), URLTYPE varchar(20), URLNAME varchar(256), NEWURLNAME varchar(256), ADDINFO smallint default 0, CHANGEDATE timestamp, APP varchar(10));
create table DOCTYPES (DOCTYPESID bigint primary key, DOCTYPE varchar(16), DESCRIPTION varchar(100));
-- Value lists of attributes: Mbo.getList(attr) opens LISTOBJECT with LISTWHERE.
create table ATTRIBUTELIST (OBJECTNAME varchar(30), ATTRIBUTENAME varchar(50), LISTOBJECT varchar(30), LISTWHERE varchar(2000));
create table MAPSERVERLAYER (SERVICENAME varchar(100), LAYERID integer, LAYERNAME varchar(100), GEOMETRYTYPE varchar(30), FEATURETABLE varchar(30), WKID integer);
insert into MAXOBJECT values ('DOCLINKS', 'psdi.app.doclink.DoclinksSet', 'DOCLINKSID', 1);
insert into MAXOBJECT values ('DOCTYPES', null, 'DOCTYPESID', 1);
insert into MAXRELATIONSHIP values ('DOCLINKS', 'LOCATIONS', 'DOCLINKS', 'ownertable = ''LOCATIONS'' and ownerid = :locationsid');
insert into MAXRELATIONSHIP values ('DOCLINKS', 'ASSET', 'DOCLINKS', 'ownertable = ''ASSET'' and ownerid = :assetid');
insert into ATTRIBUTELIST values ('DOCLINKS', 'DOCTYPE', 'DOCTYPES', null);
insert into SYNONYMDOMAIN values (8001, 'URLTYPE', 'FILE', 'FILE', 1);

-- Meter assets: the asset's meters and measurements, the electric and gas flow test results that
-- the test files load (APPLIED once put on the asset), the sampling groups with their templates
-- (a share of the population, or a sample size per population threshold) and sample history, the
-- inbound interfaces that load files, and the records of the load and sampling dialogs.
create table ASSETMETER (ASSETMETERID bigint primary key, ASSETNUM varchar(30), METERNAME varchar(30), SITEID varchar(8));
create table MEASUREMENT (MEASUREMENTID bigint primary key, ASSETNUM varchar(30), METERNAME varchar(30), MEASUREMENTVALUE decimal(15,4), MEASUREDATE timestamp, SITEID varchar(8));
create table PLUSDELECTEST (PLUSDELECTESTID bigint primary key, ASSETNUM varchar(30), TESTDATE timestamp, RESULT varchar(20), APPLIED smallint default 0, SITEID varchar(8));
create table PLUSDFLOWTEST (PLUSDFLOWTESTID bigint primary key, ASSETNUM varchar(30), TESTTYPE varchar(10), TESTDATE timestamp, RESULT varchar(20), APPLIED smallint default 0, SITEID varchar(8));
create table PLUSDMETERGROUP (PLUSDMETERGROUPID bigint primary key, SAMPLINGGROUP varchar(30), DESCRIPTION varchar(100), TEMPLATENAME varchar(30), PLUSDMETERTYPE varchar(20), ITEMNUM varchar(30), EXCLUDEFLAG smallint default 0, DISABLEDFLAG smallint default 0, SITEID varchar(8));
create table PLUSDMETERTEMPLATE (PLUSDMETERTEMPLATEID bigint primary key, TEMPLATENAME varchar(30), LINEAR smallint default 0, SAMPLEPERCENT decimal(5,2));
create table PLUSDCHILDMTEMPLATE (PLUSDCHILDMTEMPLATEID bigint primary key, TEMPLATENAME varchar(30), THRESHOLD integer, SAMPLESIZE integer);
create table PLUSDSAMPLEHISTORY (PLUSDSAMPLEHISTORYID bigint primary key, SAMPLINGGROUP varchar(30), ASSETNUM varchar(30), WONUM varchar(30), SAMPLEDATE timestamp, STATUS varchar(20), SITEID varchar(8));
create table MAXEXTIFACEIN (MAXEXTIFACEINID bigint primary key, EXTSYSNAME varchar(30), IFACENAME varchar(50), INTOBJECTNAME varchar(30), ENABLED smallint default 0);
insert into MAXOBJECT values ('ASSETMETER', null, 'ASSETMETERID', 1);
insert into MAXOBJECT values ('MEASUREMENT', null, 'MEASUREMENTID', 1);
insert into MAXOBJECT values ('PLUSDELECTEST', null, 'PLUSDELECTESTID', 1);
insert into MAXOBJECT values ('PLUSDFLOWTEST', null, 'PLUSDFLOWTESTID', 1);
insert into MAXOBJECT values ('PLUSDMETERGROUP', 'psdi.plusd.app.asset.PlusDMeterGroupSet', 'PLUSDMETERGROUPID', 1);
insert into MAXOBJECT values ('PLUSDMETERTEMPLATE', null, 'PLUSDMETERTEMPLATEID', 1);
insert into MAXOBJECT values ('PLUSDCHILDMTEMPLATE', null, 'PLUSDCHILDMTEMPLATEID', 1);
insert into MAXOBJECT values ('PLUSDSAMPLEHISTORY', null, 'PLUSDSAMPLEHISTORYID', 1);
insert into MAXOBJECT values ('MAXEXTIFACEIN', 'psdi.iface.app.extsystem.MaxExtIfaceInSet', 'MAXEXTIFACEINID', 1);
insert into MAXEXTIFACEIN values (1, 'EXT1', 'PLUSDELECTESTInterface', 'PLUSDELECTEST', 1);
insert into MAXEXTIFACEIN values (2, 'EXT1', 'PLUSDFLOWTESTInterface', 'PLUSDFLOWTEST', 1);
insert into MAXEXTIFACEIN values (3, 'EXT1', 'PLUSDMXRCVROTITMInterface', 'MATRECTRANS', 1);
insert into MAXOBJECT values ('PLUSDLOADOPTS', 'psdi.mbo.NonPersistentMboSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'FILENAME', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'FILETYPE', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'DELIMITER', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'TEXTQUALIFIER', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'ISPREVIEW', 'YORN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'ISFILEEXTRACT', 'YORN', null);
insert into MAXATTRIBUTE values ('PLUSDLOADOPTS', 'WARNINGMSG', 'ALN', null);
insert into MAXOBJECT values ('PLUSDSAMPOPTS', 'psdi.mbo.NonPersistentMboSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSDSAMPOPTS', 'NPEMPTY', 'YORN', null);
insert into MAXATTRIBUTE values ('PLUSDSAMPOPTS', 'NPBACKGROUND', 'YORN', null);
insert into MAXRELATIONSHIP values ('ASSETMETER', 'ASSET', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('MEASUREMENT', 'ASSET', 'MEASUREMENT', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSDELECTEST', 'ASSET', 'PLUSDELECTEST', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSDFLOWTESTIN', 'ASSET', 'PLUSDFLOWTEST', 'assetnum = :assetnum and siteid = :siteid and testtype = ''IN''');
insert into MAXRELATIONSHIP values ('PLUSDFLOWTESTOUT', 'ASSET', 'PLUSDFLOWTEST', 'assetnum = :assetnum and siteid = :siteid and testtype = ''OUT''');
insert into MAXRELATIONSHIP values ('PLUSDNEWELECTEST', 'ASSET', 'PLUSDELECTEST', 'assetnum = :assetnum and siteid = :siteid and applied = 0');
insert into MAXRELATIONSHIP values ('PLUSDNEWFLOWTEST', 'ASSET', 'PLUSDFLOWTEST', 'assetnum = :assetnum and siteid = :siteid and applied = 0');
insert into MAXRELATIONSHIP values ('PLUSDMETERTEMPLATE', 'PLUSDMETERGROUP', 'PLUSDMETERTEMPLATE', 'templatename = :templatename');
insert into MAXRELATIONSHIP values ('PLUSDCHILDMTEMPLATE', 'PLUSDMETERTEMPLATE', 'PLUSDCHILDMTEMPLATE', 'templatename = :templatename');
insert into MAXRELATIONSHIP values ('PLUSDSAMPLEHISTORY', 'PLUSDMETERGROUP', 'PLUSDSAMPLEHISTORY', 'samplinggroup = :samplinggroup and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSDSCHEDSAMPLEHISTORY', 'PLUSDMETERGROUP', 'PLUSDSAMPLEHISTORY', 'samplinggroup = :samplinggroup and siteid = :siteid and status = ''SCHEDULED''');
insert into MAXRELATIONSHIP values ('PLUSDGROUPASSETS', 'PLUSDMETERGROUP', 'ASSET', 'plusdsamplinggroup = :samplinggroup and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSDMATCHASSETS', 'PLUSDMETERGROUP', 'ASSET', 'plusdmetertype = :plusdmetertype and itemnum = :itemnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSDSAMPLEWO', 'PLUSDMETERGROUP', 'WORKORDER', 'siteid = :siteid and wonum in (select wonum from plusdsamplehistory where samplinggroup = :samplinggroup and siteid = :siteid)');

-- Customer asset import: the staged rows of the meter, HES code and AMI meter change sheets
-- (OPER_TYPE holds the row's action, ERROR its check, IMPSTATUS the outcome of the import), and
-- the history of the meter rows imported.
create table ZZ_ASSETIMP (ZZ_ASSETIMPID bigint primary key, OPER_TYPE varchar(100), ELECT_NUM varchar(20), METER_NUM varchar(20), CONTRACT_TYPE varchar(10), SECTOR varchar(10), REMOVEMARK varchar(10), METER_TYPE varchar(10), COMP_METER_NUM varchar(100), LOC_TYPE varchar(20), HES_CODE varchar(100), NEW_METER_NUM varchar(20), REMOVE_METER_NUM varchar(20), CHANGEDATE varchar(100), ERROR varchar(500), IMPSTATUS varchar(100), SITEID varchar(8));
insert into MAXOBJECT values ('ZZ_ASSETIMP', 'com.caldevo.app.virtual.CustAssetImpSet', 'ZZ_ASSETIMPID', 1);
create table ZZ_ASSETIMPORTHISTORY (ZZ_ASSETIMPORTHISTORYID bigint primary key, COMP_METER_NUM varchar(30), CONTRACT_TYPE varchar(10), ELECT_NUM varchar(20), METER_NUM varchar(20), METER_TYPE varchar(10), OPER_TYPE varchar(10), REMOVEMARK varchar(10), SECTOR varchar(10), SITEID varchar(8), IMPTIME timestamp);
insert into MAXOBJECT values ('ZZ_ASSETIMPORTHISTORY', null, 'ZZ_ASSETIMPORTHISTORYID', 1);

-- CU estimation: the requests (PLUSDESTCONTROL), their versions, the stations of a version with
-- their parameters and CUs, the estimate rows of a version, the quotes and contracts of a request,
-- the task types, and the records of the estimate and change-status dialogs.
create table PLUSDESTCONTROL (PLUSDESTCONTROLID bigint primary key, REQUESTNUM varchar(20), DESCRIPTION varchar(100), STATUS varchar(20), REQUESTTYPE varchar(20), ACCEPTEDVERSION integer, MASTERWONUM varchar(30), HISTORYFLAG smallint default 0, SITEID varchar(8), ORGID varchar(8));
create table PLUSDESTVERSION (PLUSDESTVERSIONID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, DESCRIPTION varchar(100), STATUS varchar(20), ESTIMATETYPE varchar(20), TASKTYPE varchar(20), TASKSBYTYPE smallint default 0, BYPASSINACTIVECU smallint default 0, ERRORFLAG smallint default 0, TOTALCOST decimal(12,2), CHANGEDATE timestamp, SITEID varchar(8), ORGID varchar(8));
create table PLUSDSTATION (PLUSDSTATIONID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, STATION varchar(30), DESCRIPTION varchar(100), TASKTYPE varchar(20), NAMECHGFLAG smallint default 0, CHANGEDATE timestamp, SITEID varchar(8), ORGID varchar(8));
create table PLUSDSTNPARAM (PLUSDSTNPARAMID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, STATION varchar(30), PARAMNAME varchar(30), PARAMVALUE varchar(100), SITEID varchar(8), ORGID varchar(8));
create table PLUSDSTNDETAIL (PLUSDSTNDETAILID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, STATION varchar(30), CUNAME varchar(30), CUVERSION integer, QUANTITY decimal(10,2), TASKTYPE varchar(20), SITEID varchar(8), ORGID varchar(8));
create table PLUSDESTDETAIL (PLUSDESTDETAILID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, STATION varchar(30), CUNAME varchar(30), CUVERSION integer, RECORDTYPE varchar(20), ITEMNUM varchar(30), CRAFT varchar(30), QUANTITY decimal(10,2), UNITCOST decimal(10,2), LINECOST decimal(12,2), TASKTYPE varchar(20), PROCESSCODE integer default 0, ERRORFLAG smallint default 0, ERRORMESSAGE varchar(250), SITEID varchar(8), ORGID varchar(8));
create table PLUSDESTQUOTE (PLUSDESTQUOTEID bigint primary key, REQUESTNUM varchar(20), ESTVERSION integer, TOTALCOST decimal(12,2), QUOTEDATE timestamp, QUOTEDBY varchar(30), SITEID varchar(8), ORGID varchar(8));
create table PLUSDESTCONTRACT (PLUSDESTCONTRACTID bigint primary key, REQUESTNUM varchar(20), CONTRACTNUM varchar(30), SITEID varchar(8), ORGID varchar(8));
create table PLUSDTASKTYPE (PLUSDTASKTYPEID bigint primary key, TASKTYPE varchar(20), DESCRIPTION varchar(100), AUTOCREATE smallint default 0, ORGID varchar(8));
insert into MAXOBJECT values ('PLUSDESTCONTROL', 'psdi.plusd.app.plusdcuest.PlusDEstControlSet', 'PLUSDESTCONTROLID', 1);
insert into MAXOBJECT values ('PLUSDESTVERSION', 'psdi.plusd.app.plusdcuest.PlusDEstVersionSet', 'PLUSDESTVERSIONID', 1);
insert into MAXOBJECT values ('PLUSDSTATION', 'psdi.plusd.app.plusdcuest.PlusDStationSet', 'PLUSDSTATIONID', 1);
insert into MAXOBJECT values ('PLUSDSTNPARAM', 'psdi.plusd.app.plusdcuest.PlusDStnParamSet', 'PLUSDSTNPARAMID', 1);
insert into MAXOBJECT values ('PLUSDSTNDETAIL', null, 'PLUSDSTNDETAILID', 1);
insert into MAXOBJECT values ('PLUSDESTDETAIL', 'psdi.plusd.app.plusdcuest.PlusDEstDetailSet', 'PLUSDESTDETAILID', 1);
insert into MAXOBJECT values ('PLUSDESTQUOTE', null, 'PLUSDESTQUOTEID', 1);
insert into MAXOBJECT values ('PLUSDESTCONTRACT', null, 'PLUSDESTCONTRACTID', 1);
insert into MAXOBJECT values ('PLUSDTASKTYPE', null, 'PLUSDTASKTYPEID', 1);
insert into MAXOBJECT values ('PLUSDESTRUN', 'psdi.plusd.app.plusdcuest.PlusDEstRunSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSDESTRUN', 'RUNBACKGROUND', 'YORN', null);
insert into MAXATTRIBUTE values ('PLUSDESTRUN', 'TOEMAILADDR', 'ALN', null);
insert into MAXOBJECT values ('CHANGESTATUS', 'psdi.mbo.NonPersistentMboSet', null, 0);
insert into MAXATTRIBUTE values ('CHANGESTATUS', 'STATUS', 'ALN', null);
insert into MAXRELATIONSHIP values ('PLUSDESTVERSION', 'PLUSDESTCONTROL', 'PLUSDESTVERSION', 'requestnum = :requestnum and orgid = :orgid');
-- the versions that can be accepted: estimated or quoted
insert into MAXRELATIONSHIP values ('PLUSDESTACCEPT', 'PLUSDESTCONTROL', 'PLUSDESTVERSION', 'requestnum = :requestnum and orgid = :orgid and status in (select value from SYNONYMDOMAIN where domainid = ''PLUSDVRSNSTATUS'' and maxvalue in (''ESTIMATED'', ''QUOTED''))');
insert into MAXRELATIONSHIP values ('PLUSDESTQUOTE', 'PLUSDESTCONTROL', 'PLUSDESTQUOTE', 'requestnum = :requestnum and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDESTCONTRACT', 'PLUSDESTCONTROL', 'PLUSDESTCONTRACT', 'requestnum = :requestnum and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDESTRUN', 'PLUSDESTCONTROL', 'PLUSDESTRUN', null);
insert into MAXRELATIONSHIP values ('PLUSDSTATIONREL', 'PLUSDESTVERSION', 'PLUSDSTATION', 'requestnum = :requestnum and estversion = :estversion and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDESTDETAIL', 'PLUSDESTVERSION', 'PLUSDESTDETAIL', 'requestnum = :requestnum and estversion = :estversion and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDAUTOTASKTYPE', 'PLUSDESTVERSION', 'PLUSDTASKTYPE', 'autocreate = 1 and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDSTNPARAM', 'PLUSDSTATION', 'PLUSDSTNPARAM', 'requestnum = :requestnum and estversion = :estversion and station = :station and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDSTNDETAIL', 'PLUSDSTATION', 'PLUSDSTNDETAIL', 'requestnum = :requestnum and estversion = :estversion and station = :station and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDCU', 'PLUSDSTNDETAIL', 'PLUSDCU', 'cuname = :cuname and cuversion = :cuversion and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDTASKTYPE', 'PLUSDESTDETAIL', 'PLUSDTASKTYPE', 'tasktype = :tasktype and orgid = :orgid');
insert into MAXRELATIONSHIP values ('PLUSDWOTASKS', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 1');
insert into SYNONYMDOMAIN values (4001, 'PLUSDVRSNSTATUS', 'NEW', 'NEW', 1);
insert into SYNONYMDOMAIN values (4002, 'PLUSDVRSNSTATUS', 'ESTIMATED', 'ESTIMATED', 1);
insert into SYNONYMDOMAIN values (4003, 'PLUSDVRSNSTATUS', 'ASYNC', 'ASYNC', 1);
insert into SYNONYMDOMAIN values (4004, 'PLUSDVRSNSTATUS', 'ACCEPTED', 'ACCEPTED', 1);
insert into SYNONYMDOMAIN values (4005, 'PLUSDVRSNSTATUS', 'QUOTED', 'QUOTED', 1);
insert into SYNONYMDOMAIN values (4006, 'PLUSDESTTYPE', 'DESIGN', 'DESIGN', 1);
insert into SYNONYMDOMAIN values (4007, 'PLUSDESTTYPE', 'INPRG', 'INPRG', 1);
insert into SYNONYMDOMAIN values (4008, 'PLUSDRQSTTYPE', 'DESIGN', 'DESIGN', 1);
insert into SYNONYMDOMAIN values (4009, 'PLUSDRQSTSTATUS', 'WAPPR', 'WAPPR', 1);
insert into SYNONYMDOMAIN values (4010, 'PLUSDRQSTSTATUS', 'APPR', 'APPR', 1);
insert into SYNONYMDOMAIN values (4011, 'PLUSDRQSTSTATUS', 'CLOSE', 'CLOSE', 1);
insert into SYNONYMDOMAIN values (4012, 'PLUSDRQSTSTATUS', 'CAN', 'CAN', 1);
-- the status list of a request: its status domain
insert into MAXOBJECT values ('SYNONYMDOMAIN', null, 'SYNONYMDOMAINID', 1);
insert into ATTRIBUTELIST values ('PLUSDESTCONTROL', 'STATUS', 'SYNONYMDOMAIN', 'domainid = ''PLUSDRQSTSTATUS''');
insert into MAXVARS values (4001, 'CUECREATETASK', '0', null, null);
insert into MAXMESSAGES values ('plusdcuest', 'propagateFilters', 24);

-- Map tab (GIS): the options granted to the user per app (sig options, layer options PLUSSL-<id>);
-- the maps (MAPMANAGER) with the map of each site, their map services and layers (a layer's
-- OBJECTNAME is the feature class it shows), geocoders and advanced map tips; the relationships
-- SPATIAL_<feature class> from a record to its feature (the where clause matches the record's
-- attributes to the feature's columns); the records related to an asset or location; the feature
-- classes used in tries (OBJECTID, link columns, SHAPE holding the geometry JSON).
create table APPLICATIONAUTH (APP varchar(30), OPTIONNAME varchar(50));
create table MAPMANAGER (MAPMANAGERID bigint primary key, MAPNAME varchar(30), LENGTHUNIT varchar(20), IEMINX decimal(20,8), IEMINY decimal(20,8), IEMAXX decimal(20,8), IEMAXY decimal(20,8), FEMINX decimal(20,8), FEMINY decimal(20,8), FEMAXX decimal(20,8), FEMAXY decimal(20,8), BING smallint default 0, BINGMAPSKEY varchar(100), OPENSTREETMAP smallint default 0, PLUSSGEOMSERVURL varchar(256), SPATIALTOKENSECURITY smallint default 0, GEOMSERVURL varchar(256), PLUSSAUTOCREATEWOFC varchar(30), PLUSSAUTOCREATESRFC varchar(30), AUTOCREATEWOLABEL varchar(30), AUTOCREATESRLABEL varchar(30), PLUSSAUTOCREATEWOLABEL varchar(30), PLUSSAUTOCREATESRLABEL varchar(30));
create table PLUSSMAPSITES (PLUSSMAPSITESID bigint primary key, MAPNAME varchar(30), SITEID varchar(8));
create table PLUSSMAPSERVICE (PLUSSMAPSERVICEID bigint primary key, MAPNAME varchar(30), SERVICENAME varchar(100), URL varchar(256), TRANSPARENCY integer default 0, VISIBLE smallint default 1, SERVICEORDER integer, MAPSERVICEUID varchar(30));
create table PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID bigint primary key, MAPNAME varchar(30), SERVICENAME varchar(100), ID integer, LAYERNAME varchar(100), OBJECTNAME varchar(30), PLUSSSYSTEMOFRECORD varchar(20), MAPSERVICEUID varchar(30));
create table PLUSSGEOCODESERVICE (PLUSSGEOCODESERVICEID bigint primary key, MAPNAME varchar(30), GEOCODENAME varchar(100), URL varchar(256));
create table PLUSSMAPTIPCFG (PLUSSMAPTIPCFGID bigint primary key, MAPNAME varchar(30), MXOBJECTNAME varchar(30), MENUITEMNAME varchar(100), DIALOGID varchar(50), PLUSSDIALOGID varchar(50));
create table ELECPOLE (OBJECTID bigint primary key, MXASSETNUM varchar(30), MXSITEID varchar(8), SHAPE varchar(4000));
create table SUBSTATION (OBJECTID bigint primary key, MXLOCATION varchar(30), MXSITEID varchar(8), SHAPE varchar(4000));
insert into MAXOBJECT values ('MAXRELATIONSHIP', 'psdi.app.configure.MaxRelationshipSet', null, 1);
insert into MAXOBJECT values ('MAPMANAGER', 'com.ibm.tivoli.maximo.map.mapman.app.MapManagerSet', 'MAPMANAGERID', 1);
insert into MAXOBJECT values ('PLUSSMAPSITES', 'psdi.pluss.app.plussmngr.PlusSMapSiteSet', 'PLUSSMAPSITESID', 1);
insert into MAXOBJECT values ('PLUSSMAPSERVICE', 'psdi.pluss.app.plussmngr.PlusSMapServiceSet', 'PLUSSMAPSERVICEID', 1);
insert into MAXOBJECT values ('PLUSSMAPSERVICELAYER', null, 'PLUSSMAPSERVICELAYERID', 1);
insert into MAXOBJECT values ('PLUSSGEOCODESERVICE', 'psdi.pluss.app.plussmngr.PlusSGeocodeServiceSet', 'PLUSSGEOCODESERVICEID', 1);
insert into MAXOBJECT values ('PLUSSMAPTIPCFG', 'psdi.pluss.app.plussmngr.PlusSMapTipCfgSet', 'PLUSSMAPTIPCFGID', 1);
insert into MAXOBJECT values ('ELECPOLE', 'psdi.pluss.mbo.SDEMboSet', 'OBJECTID', 1);
insert into MAXOBJECT values ('SUBSTATION', 'psdi.pluss.mbo.SDEMboSet', 'OBJECTID', 1);
insert into MAXATTRIBUTE values ('ASSET', 'ASSETNUM', 'UPPER', 1);
insert into MAXATTRIBUTE values ('ASSET', 'SITEID', 'UPPER', 2);
insert into MAXATTRIBUTE values ('LOCATIONS', 'LOCATION', 'UPPER', 1);
insert into MAXATTRIBUTE values ('LOCATIONS', 'SITEID', 'UPPER', 2);
insert into MAXRELATIONSHIP values ('PLUSSMAPSERVICE', 'MAPMANAGER', 'PLUSSMAPSERVICE', 'mapname = :mapname');
insert into MAXRELATIONSHIP values ('PLUSSGEOCODESERVICE', 'MAPMANAGER', 'PLUSSGEOCODESERVICE', 'mapname = :mapname');
insert into MAXRELATIONSHIP values ('PLUSSMAPTIPCFG', 'MAPMANAGER', 'PLUSSMAPTIPCFG', 'mapname = :mapname');
insert into MAXRELATIONSHIP values ('PLUSSMAPSERVICELAYER', 'PLUSSMAPSERVICE', 'PLUSSMAPSERVICELAYER', 'mapname = :mapname and servicename = :servicename');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDLOC', 'ASSET', 'LOCATIONS', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDWOS', 'ASSET', 'WORKORDER', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDSR', 'ASSET', 'SR', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDASSET', 'LOCATIONS', 'ASSET', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDWOS', 'LOCATIONS', 'WORKORDER', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('PLUSSRELATEDSR', 'LOCATIONS', 'SR', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('SPATIAL_ELECPOLE', 'ASSET', 'ELECPOLE', 'mxassetnum = :assetnum and mxsiteid = :siteid');
insert into MAXRELATIONSHIP values ('SPATIAL_SUBSTATION', 'LOCATIONS', 'SUBSTATION', 'mxlocation = :location and mxsiteid = :siteid');
insert into MAXVARS values (9001, 'PLUSSGISMAX', '1000', null, null);

-- Work orders and job plans: the tasks of a work order are WORKORDER rows (ISTASK, PARENT, TASKID;
-- PLUSDPREREQ marks the prerequisite tasks); a task relation says that WONUM/TASKID follows the task
-- PREDREFWONUM (PREDTASKID of work order PREDWONUM). The job plan tasks and their relations, and the
-- task lists of the predecessor and successor dialogs.
create table WOTASKRELATION (WOTASKRELATIONID bigint primary key, WONUM varchar(30), TASKID integer, PREDWONUM varchar(30), PREDREFWONUM varchar(30), PREDTASKID integer, SITEID varchar(8), ORGID varchar(8));
create table JOBTASK (JOBTASKID bigint primary key, JPNUM varchar(30), JPTASK integer, DESCRIPTION varchar(100), NESTEDJPNUM varchar(30), PLUSDPREREQ smallint default 0, PLUSDPREDTASKS varchar(250), PLUSDSUCCTASKS varchar(250), SITEID varchar(8), ORGID varchar(8));
create table JPTASKRELATION (JPTASKRELATIONID bigint primary key, JPNUM varchar(30), JPTASK integer, PREDJPTASK integer, SITEID varchar(8), ORGID varchar(8));
insert into MAXOBJECT values ('WOTASKRELATION', 'psdi.app.workorder.WOTaskRelationSet', 'WOTASKRELATIONID', 1);
insert into MAXOBJECT values ('JOBTASK', null, 'JOBTASKID', 1);
insert into MAXOBJECT values ('JPTASKRELATION', 'psdi.app.jobplan.JPTaskRelationSet', 'JPTASKRELATIONID', 1);
insert into MAXOBJECT values ('WOTASKLOOKUP', null, null, 0);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'WONUM', 'ALN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'PARENT', 'ALN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'TASKID', 'INTEGER', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'ISTASK', 'YORN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'DESCRIPTION', 'ALN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'RELTYPE', 'ALN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'SITEID', 'ALN', null);
insert into MAXATTRIBUTE values ('WOTASKLOOKUP', 'ORGID', 'ALN', null);
insert into ATTRIBUTEDEFAULT values ('WOTASKLOOKUP', 'RELTYPE', 'FS');
insert into MAXOBJECT values ('JPTASKLOOKUP', null, null, 0);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'JPNUM', 'ALN', null);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'JPTASK', 'INTEGER', null);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'DESCRIPTION', 'ALN', null);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'NESTEDJPNUM', 'ALN', null);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'SITEID', 'ALN', null);
insert into MAXATTRIBUTE values ('JPTASKLOOKUP', 'ORGID', 'ALN', null);
insert into MAXRELATIONSHIP values ('SHOWTASKS', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 1');
insert into MAXRELATIONSHIP values ('PLUSDSHOWTASKS', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 1 and plusdprereq = 0');
insert into MAXRELATIONSHIP values ('PLUSDPREREQUISITES', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 1 and plusdprereq = 1');
insert into MAXRELATIONSHIP values ('PARENT', 'WORKORDER', 'WORKORDER', 'wonum = :parent and siteid = :siteid');
insert into MAXRELATIONSHIP values ('WOTASKLOOKUP', 'WORKORDER', 'WOTASKLOOKUP', null);
-- the relations a work order or task follows; a work order's also hold those of its tasks
insert into MAXRELATIONSHIP values ('WOTASKRELATION', 'WORKORDER', 'WOTASKRELATION', 'siteid = :siteid and (wonum = :wonum or wonum in (select wonum from WORKORDER where parent = :wonum and siteid = :siteid))');
-- the relations a work order or task precedes
insert into MAXRELATIONSHIP values ('PLUSDWOTASKRELATION', 'WORKORDER', 'WOTASKRELATION', 'predrefwonum = :wonum and siteid = :siteid');
-- the CU estimate request whose master work order this is
insert into MAXRELATIONSHIP values ('PLUSDESTCONTROL', 'WORKORDER', 'PLUSDESTCONTROL', 'masterwonum = :wonum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('JOBTASK', 'JOBPLAN', 'JOBTASK', 'jpnum = :jpnum and orgid = :orgid and plusdprereq = 0');
insert into MAXRELATIONSHIP values ('PLUSDJOBTASK', 'JOBPLAN', 'JOBTASK', 'jpnum = :jpnum and orgid = :orgid and plusdprereq = 0');
insert into MAXRELATIONSHIP values ('PLUSDPREREQ', 'JOBPLAN', 'JOBTASK', 'jpnum = :jpnum and orgid = :orgid and plusdprereq = 1');
insert into MAXRELATIONSHIP values ('JPTASKRELATION', 'JOBPLAN', 'JPTASKRELATION', 'jpnum = :jpnum and orgid = :orgid');
insert into MAXRELATIONSHIP values ('JPTASKLOOKUP', 'JOBPLAN', 'JPTASKLOOKUP', null);

-- Map control events (GIS): the sketches kept with a record, the map tools each user keeps per app
-- (with the sites of the map they were kept for); the key of a service request; the feature
-- classes used in tries: service request points in the database (SRPOINT, linked to service
-- requests by their key) and street lights kept by the GIS (STREETLIGHT, the table the map-server
-- stand-in serves; a service request holds the light's location).
create table PLUSSSKETCH (PLUSSSKETCHID bigint primary key, RECORDTYPE varchar(30), RECORDNUM bigint, SKETCHLIST varchar(8000), CREATEDBY varchar(30), SITEID varchar(8));
create table PLUSSTOOLPERSISTENCE (PLUSSTOOLPERSISTENCEID bigint primary key, USERID varchar(30), APPNAME varchar(30), TOOLSCONFIG varchar(8000));
create table SRPOINT (OBJECTID bigint primary key, MXTICKETID varchar(30), MXSITEID varchar(8), REPORTDATE timestamp, PRIORITY numeric(10,2), REMARKS varchar(100), LABEL varchar(40), SHAPE varchar(4000));
create table STREETLIGHT (OBJECTID bigint primary key, MXLOCATION varchar(30), SHAPE varchar(4000));
insert into MAXOBJECT values ('PLUSSSKETCH', null, 'PLUSSSKETCHID', 1);
insert into MAXOBJECT values ('PLUSSTOOLPERSISTENCE', null, 'PLUSSTOOLPERSISTENCEID', 1);
insert into MAXOBJECT values ('MAXATTRIBUTE', null, null, 1);
insert into MAXOBJECT values ('SRPOINT', 'psdi.pluss.mbo.SDEMboSet', 'OBJECTID', 1);
insert into MAXOBJECT values ('STREETLIGHT', 'com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet', 'OBJECTID', 0);
insert into MAXATTRIBUTE values ('STREETLIGHT', 'OBJECTID', 'INTEGER', null);
insert into MAXATTRIBUTE values ('STREETLIGHT', 'MXLOCATION', 'ALN', null);
insert into MAXATTRIBUTE values ('SR', 'TICKETID', 'UPPER', 1);
insert into MAXATTRIBUTE values ('SR', 'SITEID', 'UPPER', 2);
insert into MAXRELATIONSHIP values ('SPATIAL_SRPOINT', 'SR', 'SRPOINT', 'mxticketid = :ticketid and mxsiteid = :siteid');
insert into MAXRELATIONSHIP values ('SPATIAL_STREETLIGHT', 'SR', 'STREETLIGHT', 'mxlocation = :location');

-- Receipts, inventory use, purchase contracts and tool actuals: the domains the beans translate
-- and query, the receipt file interface's load options.
insert into SYNONYMDOMAIN values (5001, 'RECEIPTS', 'NONE', 'NONE', 1);
insert into SYNONYMDOMAIN values (5002, 'RECEIPTS', 'PARTIAL', 'PARTIAL', 1);
insert into SYNONYMDOMAIN values (5003, 'RECEIPTS', 'COMPLETE', 'COMPLETE', 1);
insert into SYNONYMDOMAIN values (5004, 'LOCASSETSTATUS', 'OPERATING', 'OPERATING', 1);
insert into SYNONYMDOMAIN values (5005, 'LOCASSETSTATUS', 'DECOMMISSIONED', 'DECOMMISSIONED', 1);
insert into SYNONYMDOMAIN values (5006, 'LOCASSETSTATUS', 'DECOMMISSIONED', 'SCRAPPED', 0);
insert into SYNONYMDOMAIN values (5007, 'INVUSESTATUS', 'ENTERED', 'ENTERED', 1);
insert into SYNONYMDOMAIN values (5008, 'INVUSESTATUS', 'STAGED', 'STAGED', 1);
insert into SYNONYMDOMAIN values (5009, 'INVUSESTATUS', 'SHIPPED', 'SHIPPED', 1);
insert into SYNONYMDOMAIN values (5010, 'INVUSESTATUS', 'COMPLETE', 'COMPLETE', 1);
insert into SYNONYMDOMAIN values (5011, 'CONTSTATUS', 'WAPPR', 'WAPPR', 1);
insert into SYNONYMDOMAIN values (5012, 'CONTSTATUS', 'APPR', 'APPR', 1);
insert into SYNONYMDOMAIN values (5013, 'CONTSTATUS', 'APPR', 'APPROVED', 0);


-- Map manager and feature class apps (GIS): the web map of a map (its item on a portal, read with
-- the map's sign-in token under OAuth) and the full extent set from the user's last location;
-- the GIS object a layer's attributes make and its parent object; the objects defined in the
-- configuration (USERDEFINED: made by a user, e.g. the feature classes); the relationship rows of
-- a layer's GIS object; the JSON mapping of objects (the parent of an object's attributes);
-- integration end points; the records of the select layers, select map services, select layer
-- attributes and check config dialogs; web map items of the map-server stand-in (a row per
-- operational layer; TOKEN: the token the item is shared with, null for a public item).
alter table MAPMANAGER add column (WEBMAPID varchar(50), PORTALURL varchar(256), WEBMAPENABLED smallint default 0, USEPORTAL smallint default 0, OAUTHAUTHENABLED smallint default 0, OAUTHTOKEN varchar(256), PLUSSFULLEXTX decimal(20,8), PLUSSFULLEXTY decimal(20,8), PLUSSFULLEXTZOOMLVL integer);
alter table PLUSSMAPSERVICELAYER add column (GISOBJECTNAME varchar(30), PARENTOBJNAME varchar(30));
create table MAXOBJECTCFG (MAXOBJECTCFGID bigint primary key, OBJECTNAME varchar(30), DESCRIPTION varchar(100), USERDEFINED smallint default 0);
create table PLUSSGISRELATION (PLUSSGISRELATIONID bigint primary key, GISOBJECTNAME varchar(30), PARENTOBJNAME varchar(30), RELATIONNAME varchar(50), WHERECLAUSE varchar(2000));
create table JSONOBJECTMAP (JSONOBJECTMAPID bigint primary key, OBJECTNAME varchar(30), RELPROPNAME varchar(50), PARENTOBJECTNAME varchar(30));
create table MAXENDPOINT (ENDPOINTNAME varchar(30));
create table MAPSERVERWEBMAP (WEBMAPID varchar(50), TOKEN varchar(100), LAYERINDEX integer, URL varchar(256), OPACITY decimal(5,2), VISIBILITY smallint);
insert into MAXOBJECT values ('MAXOBJECTCFG', null, 'MAXOBJECTCFGID', 1);
insert into MAXOBJECT values ('PLUSSGISRELATION', null, 'PLUSSGISRELATIONID', 1);
insert into MAXOBJECT values ('JSONOBJECTMAP', null, 'JSONOBJECTMAPID', 1);
insert into MAXOBJECT values ('PLUSSVIRTUALLAYER', 'psdi.pluss.app.plussmngr.virtual.PlusSVirtualLayerSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALLAYER', 'ATTRIBUTENAME', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALLAYER', 'ATTRIBUTETITLE', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALLAYER', 'ATTRIBUTETYPE', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALLAYER', 'ATTRIBUTEDOMAIN', 'ALN', null);
insert into MAXOBJECT values ('PLUSSVIRTUALSRVLAYER', 'psdi.pluss.app.plussmngr.virtual.PlusSVirtualSrvLayerSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALSRVLAYER', 'LAYERID', 'INTEGER', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALSRVLAYER', 'LAYERNAME', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALSRVLAYER', 'LAYERGROUP', 'ALN', null);
insert into MAXOBJECT values ('PLUSSVIRTUALWEBMAP', 'psdi.pluss.app.plussmngr.virtual.PlusSVirtualWebMapSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALWEBMAP', 'SERVICENAME', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALWEBMAP', 'URL', 'ALN', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALWEBMAP', 'SERVICEORDER', 'INTEGER', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALWEBMAP', 'TRANSPARENCY', 'INTEGER', null);
insert into MAXATTRIBUTE values ('PLUSSVIRTUALWEBMAP', 'VISIBLE', 'YORN', null);
insert into MAXOBJECT values ('PLUSSCHECKCONFIG', 'psdi.mbo.NonPersistentMboSet', null, 0);
insert into MAXATTRIBUTE values ('PLUSSCHECKCONFIG', 'STATUS', 'ALN', null);
insert into MAXRELATIONSHIP values ('MAPMANAGER', 'PLUSSMAPSERVICE', 'MAPMANAGER', 'mapname = :mapname');
insert into MAXRELATIONSHIP values ('PLUSSMAPSITES', 'MAPMANAGER', 'PLUSSMAPSITES', 'mapname = :mapname');
-- every user's kept map tools: which are of the map is read from the sites they were kept for
insert into MAXRELATIONSHIP values ('PLUSSTOOLPERSISTENCE', 'MAPMANAGER', 'PLUSSTOOLPERSISTENCE', null);
insert into MAXRELATIONSHIP values ('PLUSSGISRELATION', 'PLUSSMAPSERVICELAYER', 'PLUSSGISRELATION', 'gisobjectname = :objectname');

-- Create work from the map (GIS): the multi-asset lines of a work order or service request, the
-- host's map sites, the feature class that autocreate places work orders in (OBJECTID, link
-- columns, label, SHAPE holding the geometry JSON; service requests go in SRPOINT), and the
-- relationships from a work order or service request to its asset, location and feature.
create table MULTIASSETLOCCI (MULTIID bigint primary key, RECORDKEY varchar(30), RECORDCLASS varchar(30), ASSETNUM varchar(30), LOCATION varchar(30), SITEID varchar(8), ORGID varchar(8));
create table MAPSITES (MAPSITESID bigint primary key, MAPNAME varchar(30), SITEID varchar(8));
create table WOPOINT (OBJECTID bigint primary key, MXWONUM varchar(30), MXSITEID varchar(8), LABEL varchar(40), SHAPE varchar(4000));
insert into MAXOBJECT values ('MULTIASSETLOCCI', null, 'MULTIID', 1);
insert into MAXOBJECT values ('MAPSITES', 'com.ibm.tivoli.maximo.map.mapman.app.MapSitesSet', 'MAPSITESID', 1);
insert into MAXOBJECT values ('WOPOINT', 'psdi.pluss.mbo.SDEMboSet', 'OBJECTID', 1);
insert into MAXRELATIONSHIP values ('MULTIASSETLOCCI', 'WORKORDER', 'MULTIASSETLOCCI', 'recordkey = :wonum and recordclass = ''WORKORDER'' and siteid = :siteid');
insert into MAXRELATIONSHIP values ('MULTIASSETLOCCI', 'SR', 'MULTIASSETLOCCI', 'recordkey = :ticketid and recordclass = ''SR'' and siteid = :siteid');
insert into MAXRELATIONSHIP values ('ASSET', 'WORKORDER', 'ASSET', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('LOCATION', 'WORKORDER', 'LOCATIONS', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('ASSET', 'SR', 'ASSET', 'assetnum = :assetnum and siteid = :siteid');
insert into MAXRELATIONSHIP values ('LOCATION', 'SR', 'LOCATIONS', 'location = :location and siteid = :siteid');
insert into MAXRELATIONSHIP values ('SPATIAL_WOPOINT', 'WORKORDER', 'WOPOINT', 'mxwonum = :wonum and mxsiteid = :siteid');
