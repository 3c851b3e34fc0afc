-- The database of the host stand-in: the host's catalogue, then the objects the jobs use.
-- YORN (yes/no) attributes are SMALLINT 0/1. Unique ids come from MAXSEQ.
create sequence MAXSEQ start with 100000;

create table MAXOBJECT (OBJECTNAME varchar(30) primary key, CLASSNAME varchar(200), UNIQUECOLUMNNAME varchar(30), PERSISTENT smallint default 1);
create table MAXATTRIBUTE (OBJECTNAME varchar(30), ATTRIBUTENAME varchar(50), MAXTYPE varchar(20), PRIMARYKEYCOLSEQ integer);
create table MAXRELATIONSHIP (NAME varchar(50), PARENT varchar(30), CHILD varchar(30), WHERECLAUSE varchar(2000));
create table SYNONYMDOMAIN (SYNONYMDOMAINID bigint primary key, DOMAINID varchar(30), MAXVALUE varchar(50), VALUE varchar(50), DEFAULTS smallint default 0);
create table MAXVARS (MAXVARSID bigint primary key, VARNAME varchar(30), VARVALUE varchar(250), ORGID varchar(8), SITEID varchar(8));

-- Work zones
create table WORKZONE (WORKZONEID bigint primary key, WORKZONE varchar(30), DESCRIPTION varchar(100), TYPE varchar(30), ORGID varchar(8));
insert into MAXOBJECT values ('WORKZONE', null, 'WORKZONEID', 1);

-- Labor and their crafts
create table LABOR (LABORID bigint primary key, LABORCODE varchar(30), WORKZONE varchar(30), ORGID varchar(8));
create table LABORCRAFTRATE (LABORCRAFTRATEID bigint primary key, LABORCODE varchar(30), CRAFT varchar(30), SKILLLEVEL varchar(30), RATE decimal(10,2), ORGID varchar(8));
insert into MAXOBJECT values ('LABOR', null, 'LABORID', 1);
insert into MAXOBJECT values ('LABORCRAFTRATE', null, 'LABORCRAFTRATEID', 1);
insert into MAXRELATIONSHIP values ('LABORCRAFTRATE', 'LABOR', 'LABORCRAFTRATE', 'laborcode = :laborcode and orgid = :orgid');
