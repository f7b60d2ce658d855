-- Beehive quota requests, group and account provisioning events (beehive DAOs)
create sequence quota_requests_seq start with 1;

create table beehive_quota_requests (
  request_id number primary key,
  requester_email varchar2(200),
  manager_email varchar2(200),
  request_time date not null,
  request_type varchar2(30),
  request_status varchar2(30),
  previous_quota float,
  quota_requested number,
  workspace_name varchar2(200),
  quota_approved number,
  acknowledged_time date,
  processed_time date,
  request_justification varchar2(4000),
  acknowledge_comments varchar2(4000),
  approver_email varchar2(200),
  workspace_type varchar2(30),
  final_acknowledged_time date,
  final_acknowledge_comments varchar2(4000),
  final_acknowledge_email varchar2(200),
  workspace_identifier varchar2(200));

create table beehive_quota_delegations (
  employee_email varchar2(200) not null,
  delegate_email varchar2(200) not null,
  primary key (employee_email, delegate_email));

create table beegroup_provisioning_events (
  group_name varchar2(400) primary key,
  event_type varchar2(30),
  event_time date not null,
  verifier_status varchar2(40),
  verified_count number,
  event_source varchar2(200));

create sequence acct_provisioning_events_seq start with 1;

create table account_provisioning_events (
  event_id number primary key,
  email varchar2(200),
  event_time date not null,
  event_type varchar2(30),
  event_source varchar2(200),
  account_type varchar2(30),
  post_processing_status varchar2(30),
  post_processing_count number,
  old_email varchar2(200),
  account_eid varchar2(200),
  post_processing_time date,
  post_processing_comment varchar2(200),
  remove_alias_comment varchar2(200),
  remove_alias_status varchar2(30),
  remove_alias_count number,
  remove_alias_time date,
  base_dn varchar2(400),
  old_base_dn varchar2(400),
  alias_expiry_time date);

create table account_prov_related_groups (
  event_id number,
  group_dn varchar2(400) not null);

-- HSQLDB forgets a sequence's currval at commit, the other database keeps it for the session:
-- a related group inserted after its committed rename event gets that event's id here
create trigger account_prov_related_groups_id before insert on account_prov_related_groups
  referencing new row as newrow for each row when (newrow.event_id is null)
  set newrow.event_id = (select max(event_id) from account_provisioning_events);
