-- A map (CITY) for sites SITE1 and SITE2 with one service (S1) of two layers: street lights kept
-- by the GIS (layer 0) and service request points (layer 1, group Service). SR1 is linked to
-- point 1, SR3 to light 1 (its location); point 2 and light 2 are free; SR4 is of another site.
delete from MAPSERVERLAYER;
delete from MAPMANAGER;
delete from PLUSSMAPSITES;
delete from PLUSSMAPSERVICE;
delete from PLUSSMAPSERVICELAYER;
delete from SR;
delete from SRPOINT;
delete from STREETLIGHT;
delete from PLUSSSKETCH;
delete from PLUSSTOOLPERSISTENCE;
insert into MAPSERVERLAYER (SERVICENAME, LAYERID, LAYERNAME, GEOMETRYTYPE, FEATURETABLE, WKID) values ('Streets', 0, 'Lights', 'esriGeometryPoint', 'STREETLIGHT', 102100);
insert into MAPSERVERLAYER (SERVICENAME, LAYERID, LAYERNAME, GEOMETRYTYPE, FEATURETABLE, WKID) values ('Streets', 1, 'Requests', 'esriGeometryPoint', 'SRPOINT', 102100);
insert into MAPMANAGER (MAPMANAGERID, MAPNAME) values (1, 'CITY');
insert into PLUSSMAPSITES (PLUSSMAPSITESID, MAPNAME, SITEID) values (2, 'CITY', 'SITE1');
insert into PLUSSMAPSITES (PLUSSMAPSITESID, MAPNAME, SITEID) values (3, 'CITY', 'SITE2');
insert into PLUSSMAPSERVICE (PLUSSMAPSERVICEID, MAPNAME, SERVICENAME, URL, TRANSPARENCY, VISIBLE, SERVICEORDER, MAPSERVICEUID) values (4, 'CITY', 'Streets', 'http://mapserver/arcgis/rest/services/Streets/MapServer', 0, 1, 1, 'S1');
insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, LAYERNAME, OBJECTNAME, PLUSSSYSTEMOFRECORD, MAPSERVICEUID) values (5, 'CITY', 'Streets', 0, 'Lights', 'STREETLIGHT', 'ARCGIS', 'S1');
insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, LAYERNAME, OBJECTNAME, MAPSERVICEUID) values (6, 'CITY', 'Streets', 1, 'Service/Requests', 'SRPOINT', 'S1');
insert into SR (TICKETUID, TICKETID, LOCATION, PLUSSISGIS, PLUSSFEATURECLASS, SITEID, ORGID) values (11, 'SR1', null, 1, 'SRPOINT', 'SITE1', 'ORG1');
insert into SR (TICKETUID, TICKETID, LOCATION, SITEID, ORGID) values (12, 'SR2', null, 'SITE1', 'ORG1');
insert into SR (TICKETUID, TICKETID, LOCATION, PLUSSISGIS, PLUSSFEATURECLASS, SITEID, ORGID) values (13, 'SR3', 'L100', 1, 'STREETLIGHT', 'SITE1', 'ORG1');
insert into SR (TICKETUID, TICKETID, SITEID, ORGID) values (14, 'SR4', 'SITE3', 'ORG1');
insert into SRPOINT (OBJECTID, MXTICKETID, MXSITEID, SHAPE) values (1, 'SR1', 'SITE1', '{"x":10,"y":20}');
insert into SRPOINT (OBJECTID, SHAPE) values (2, '{"x":30,"y":40}');
insert into STREETLIGHT (OBJECTID, MXLOCATION, SHAPE) values (1, 'L100', '{"x":50,"y":60}');
insert into STREETLIGHT (OBJECTID, MXLOCATION, SHAPE) values (2, 'L200', '{"x":70,"y":80}');
