-- Provisioned systems, applications, modules and roles (provision DAOs)
create table tnt_systems (
  system_code varchar2(30) primary key,
  description varchar2(200),
  next_dbrefresh_datetime date,
  last_dbrefresh_start_datetime date,
  last_dbrefresh_finish_datetime date,
  last_dbrefresh_status varchar2(30),
  last_dbrefresh_error varchar2(4000),
  last_dbrefresh_total_members number,
  last_dbrefresh_deleted_members number,
  last_dbrefresh_added_members number,
  last_dbrefresh_percent_change float,
  last_dbrefresh_group_count number,
  last_dbrefresh_grp_over_thresh number);

create table tnt_applications (
  system_code varchar2(30) not null,
  application_code varchar2(30) not null,
  application_id varchar2(200),
  application_type varchar2(30),
  menu_prompt varchar2(200),
  note varchar2(400),
  enabled char(1) default 'Y',
  stand_alone char(1) default 'N',
  menu_order number,
  primary key (system_code, application_code));

create table tnt_application_roles (
  system_code varchar2(30) not null,
  application_code varchar2(30) not null,
  role_name varchar2(100) not null);

create table tnt_application_modules (
  system_code varchar2(30) not null,
  application_code varchar2(30) not null,
  module_name varchar2(100) not null);

create table tnt_roles (
  system_code varchar2(30) not null,
  role_name varchar2(100) not null,
  source varchar2(30),
  description varchar2(400),
  ldap_refreshed_datetime date,
  primary key (system_code, role_name));

create table tnt_role_users (
  system_code varchar2(30) not null,
  role_name varchar2(100) not null,
  user_name varchar2(200) not null,
  sub_group varchar2(200));
