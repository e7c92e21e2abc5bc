-- Tables and columns that the handlers' SQL names (DB.queryDataSet / DB.execute), in their plainest form.
-- Ids BIGINT, dates TIMESTAMP, amounts DECIMAL(23,10), other values VARCHAR. Entry tables carry fid (the bill)
-- and fentryid/fseq.

create table tk_jrx_contractinfo (fid bigint primary key, fnumber varchar(255), fbillno varchar(255), fbillstatus varchar(10),
  fstatus1 varchar(10), fcreateorgid bigint, fcreatorid bigint, fcreatetime timestamp, fk_jrx_csort bigint,
  fk_jrx_cstax decimal(23,10), fk_jrx_csnotax decimal(23,10), fk_jrx_signperson bigint, fk_jrx_department bigint,
  fk_jrx_bproduct varchar(255), fk_jrx_signdate timestamp, fk_jrx_ctrdate timestamp, fk_jrx_projectno bigint,
  fk_jrx_textfield varchar(255), fk_jrx_opname varchar(255));
create table tk_jrx_contractinfo_l (fpkid bigint, fid bigint, flocaleid varchar(20), fname varchar(255));
create table tk_jrx_oppositentry (fentryid bigint, fid bigint, fseq int, fk_jrx_jczltype varchar(255), fk_jrx_itemclassfield bigint,
  fk_jrx_dffenlei varchar(255), fk_jrx_dfnewname varchar(255), fk_jrx_tongcode varchar(255));
create table tk_jrx_contractsort (fid bigint primary key, fnumber varchar(255), fname varchar(255));
create table tk_jrx_invoiceapplys (fid bigint primary key, fbillno varchar(255), fk_jrx_contractnubers varchar(255),
  fk_jrx_projectnumbers varchar(255), fk_jrx_fbillstatus varchar(10), fk_jrx_taxmoney decimal(23,10));

create table tk_jrx_message (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_systemcode bigint,
  fk_jrx_regime varchar(255), fk_jrx_regimenumber varchar(255), fk_jrx_releasedate timestamp, fk_jrx_referencenumber varchar(255),
  fk_jrx_businessname varchar(255), fk_jrx_draft bigint, fk_jrx_realizedate timestamp, fk_jrx_abolishdate timestamp);
create table tk_jrx_system (fid bigint primary key, fnumber varchar(255), fname varchar(255));
create table tk_jrx_firmregulatoryent (fentryid bigint, fid bigint, fseq int, fk_jrx_dutyorg bigint, fk_jrx_completiontime timestamp,
  fk_jrx_category varchar(10));

create table tk_jrx_fileauthorize (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_applierld bigint,
  fk_jrx_isdownloadflie varchar(10), fk_jrx_period varchar(10), fk_jrx_starttime timestamp, fk_jrx_endtime timestamp);
create table tk_jrx_fileauthorizelist (fpkid bigint, fid bigint, fbasedataid bigint);
create table tk_jrx_filelevel (fid bigint primary key, fnumber varchar(255), fk_jrx_passlevel int);
create table tk_jrx_filelevelperson (fentryid bigint, fid bigint, fseq int, fk_jrx_personld bigint);

create table tk_jrx_projectinfo (fid bigint primary key, fnumber varchar(255), fbillno varchar(255), fbillstatus varchar(10),
  fcreateorgid bigint, fcreatetime timestamp, fk_jrx_combofield varchar(10), fk_jrx_org bigint, fk_jrx_finaldate timestamp);
create table tk_jrx_infotaskplan (fentryid bigint, fid bigint, fseq int, fk_jrx_stagedefinition varchar(255));
create table tk_jrx_incomeitem (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_contractnoid bigint,
  fk_jrx_acceptancephase varchar(255), fk_jrx_checkdate timestamp, fk_jrx_ifstop varchar(10));

create table tk_jrx_taskprogress (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_wbs bigint,
  fk_jrx_reqdate timestamp, fk_jrx_projectinfo bigint, fk_jrx_periodbegin timestamp, fk_jrx_periodben timestamp,
  fk_jrx_participation varchar(255), fk_jrx_userfield bigint, fk_jrx_projectlevel varchar(255), fk_jrx_synopsis varchar(1000));
create table tk_jrx_monthlyplanent (fentryid bigint, fid bigint, fseq int, fk_jrx_month varchar(20), fk_jrx_plan varchar(1000),
  fk_jrx_practical varchar(1000), fk_jrx_leadershipcoordina varchar(1000), fk_jrx_report1 varchar(1000),
  fk_jrx_report2 varchar(1000), fk_jrx_report3 varchar(1000), fk_jrx_report4 varchar(1000));

create table tk_jrx_lowvalueusebill (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fauditdate timestamp,
  fk_jrx_reqdeptld bigint);
create table tk_jrx_lowvalueusebille (fentryid bigint, fid bigint, fseq int, fk_jrx_materialid bigint,
  fk_jrx_auditqty decimal(23,10), fk_jrx_amount decimal(23,10));

create table tk_jrx_deptplan (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_plansort varchar(10),
  fk_jrx_applyorg bigint, fk_jrx_plandate timestamp);
create table tk_jrx_incomeplan (fentryid bigint, fid bigint, fseq int, fk_jrx_contractno varchar(255), fk_jrx_feedbacksort bigint,
  fk_jrx_firstweek decimal(23,10), fk_jrx_secondweek decimal(23,10), fk_jrx_thirdweek decimal(23,10),
  fk_jrx_fourthweek decimal(23,10), fk_jrx_fifthweek decimal(23,10));
create table tk_jrx_expenditureplan (fentryid bigint, fid bigint, fseq int, fk_jrx_econtractno varchar(255),
  fk_jrx_paymentbillno varchar(255), fk_jrx_paymentsort bigint, fk_jrx_efirstweek decimal(23,10),
  fk_jrx_esecondweek decimal(23,10), fk_jrx_ethirdweek decimal(23,10), fk_jrx_efourthweek decimal(23,10),
  fk_jrx_efifthweek decimal(23,10));
create table tk_jrx_incometype (fid bigint primary key, fnumber varchar(255), fname varchar(255));
create table tk_jrx_openingbalance (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_plandate timestamp);
create table tk_jrx_balancedetail (fentryid bigint, fid bigint, fseq int, fk_jrx_project varchar(255), fk_jrx_oneweek decimal(23,10),
  fk_jrx_secondweek decimal(23,10), fk_jrx_thirdweek decimal(23,10), fk_jrx_fourthweek decimal(23,10),
  fk_jrx_fiveweek decimal(23,10));

create table tk_jrx_capproval (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fk_jrx_stampdate timestamp,
  fk_jrx_usechapter varchar(255), fk_jrx_cssnum varchar(255), fk_jrx_sealers bigint, fk_jrx_cno varchar(255),
  fk_jrx_cstax decimal(23,10), fk_jrx_scnum varchar(255));
create table tk_jrx_capproval_l (fpkid bigint, fid bigint, flocaleid varchar(20), fk_jrx_cname varchar(255));
create table tk_jrx_oppositaudit (fentryid bigint, fid bigint, fseq int, fk_jrx_jczltype varchar(255), fk_jrx_itemclassfield bigint);

create table tk_jrx_receivablesentry (fentryid bigint, fid bigint, fseq int, fk_jrx_org bigint, fk_jrx_assess timestamp,
  fk_jrx_january decimal(23,10), fk_jrx_march decimal(23,10), fk_jrx_june decimal(23,10), fk_jrx_september decimal(23,10),
  fk_jrx_december decimal(23,10), fk_jrx_oneyear decimal(23,10), fk_jrx_twoyear decimal(23,10),
  fk_jrx_threeyear decimal(23,10), fk_jrx_fouryear decimal(23,10), fk_jrx_fiveyear decimal(23,10), fk_jrx_sum decimal(23,10));

create table tk_jrx_purfindsourcebill (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), forgid bigint,
  fk_jrx_purway bigint);
create table tk_jrx_purway (fid bigint primary key, fnumber varchar(255), fname varchar(255));

create table tk_jrx_authorizecommissio (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10),
  fk_jrx_president varchar(10), fk_jrx_warrant varchar(255), fk_jrx_applytime timestamp, fk_jrx_applydeptid bigint,
  fk_jrx_authorizedperson varchar(255), fk_jrx_warrantsort varchar(10), fk_jrx_warrantarea varchar(255),
  fk_jrx_warrantstart timestamp, fk_jrx_warrantend timestamp, fk_jrx_filedate timestamp, fk_jrx_applyuserid bigint,
  fk_jrx_remark varchar(1000));
create table tk_jrx_authorizedpersons (fpkid bigint, fid bigint, fbasedataid bigint);
create table tk_jrx_biddin (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), fcreatetime timestamp,
  forgid bigint, fcreatorid bigint, fk_jrx_projectname varchar(255), fk_jrx_manager varchar(255), fk_jrx_warrantsort varchar(10),
  fk_jrx_warrantarea varchar(255), fk_jrx_accreditbegin timestamp, fk_jrx_accreditend timestamp,
  fk_jrx_ddateoffiling timestamp, fk_jrx_comment varchar(1000));

create table tk_jrx_customerassess (fid bigint primary key, fbillno varchar(255), fbillstatus varchar(10), forgid bigint,
  fk_jrx_assessdate timestamp, fk_jrx_resultscore decimal(23,10), fk_jrx_resultlevel varchar(10), fk_jrx_customername bigint,
  fk_jrx_creditcode varchar(255), fk_jrx_cusname varchar(255), fk_jrx_bgyear timestamp, fk_jrx_integerfield int);
create table tk_jrx_assessentry (fentryid bigint, fid bigint, fseq int, fk_jrx_name varchar(255), fk_jrx_getscore decimal(23,10),
  fk_jrx_entryscore decimal(23,10));

create table tk_jrx_repairrecord (fentryid bigint, fid bigint, fseq int, fk_jrx_repairbillnumber varchar(255));

create table t_bas_printtplinfo (fprinttplid varchar(255), ftype varchar(20), fbillformid varchar(255), fisdefault varchar(10),
  fenable varchar(10));
create table t_wf_participant (fid bigint primary key, ftaskid bigint, fuserid bigint, fcompositetaskid bigint, fisdisplay varchar(10),
  fcreatedate timestamp);
create table t_wf_msgreceiver (fid bigint primary key, fmessageid bigint, freceiverid bigint, freadstate varchar(20),
  fcreatedate timestamp);
create table t_wf_task (fid bigint primary key, fhandlestate varchar(50), fisdisplay varchar(10), fendtype varchar(50),
  fcreatedate timestamp);
create table t_wf_task_l (fpkid bigint, fid bigint, flocaleid varchar(20), fentityname varchar(255), fstartname varchar(255),
  fsubject varchar(1000));
create table t_wf_message (fid bigint primary key, ftype varchar(50), fcontent_tag varchar(1000), fcontent_summary varchar(1000),
  fcreatedate timestamp);
create table t_wf_message_l (fpkid bigint, fid bigint, flocaleid varchar(20), ftitle varchar(1000), fcontent varchar(4000),
  fcontent_tag varchar(1000), fcontent_summary varchar(1000));

create schema om_fi;
create table om_fi.v_getprojectsubjectamt (projectid bigint, faccountid bigint, jfamt decimal(23,10), dfamt decimal(23,10));
