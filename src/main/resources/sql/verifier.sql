-- Runs of the LDAP batch verifier (BatchVerifier, DefaultRunsDao): one row per run with its
-- counters, one task per verified token with its properties, failures and failure lines.
create sequence verifier_run_seq start with 1;
create table verifier_runs (
  run_id number(19) primary key,
  run_description varchar2(200),
  run_type varchar2(30),
  run_comments varchar2(2000),
  start_time date,
  finish_time date,
  ruleset varchar2(400),
  ruleset_revision varchar2(60),
  search_base varchar2(4000),
  search_filter varchar2(4000),
  pool_size number(10),
  found_entry_count number(10),
  verified_entry_count number(10),
  fatal_count number(10),
  abort_count number(10),
  severe_count number(10),
  error_count number(10),
  governance_count number(10),
  consistency_count number(10),
  warning_count number(10),
  info_count number(10),
  unknown_count number(10),
  fatal_token_count number(10),
  abort_token_count number(10),
  severe_token_count number(10),
  error_token_count number(10),
  governance_token_count number(10),
  consistency_token_count number(10),
  warning_token_count number(10),
  info_token_count number(10),
  unknown_token_count number(10)
);
create table verifier_run_tasks (
  run_id number(19) not null,
  task_id number(19) not null,
  token varchar2(400),
  primary key (run_id, task_id)
);
create table verifier_run_task_properties (
  run_id number(19) not null,
  task_id number(19) not null,
  property_name varchar2(100) not null,
  property_value varchar2(4000)
);
create table verifier_run_failures (
  run_id number(19) not null,
  task_id number(19) not null,
  fail_id number(19) not null,
  fail_code varchar2(40),
  fail_level number(10),
  failure varchar2(4000),
  failure_since_time date,
  primary key (run_id, task_id, fail_id)
);
create table verifier_run_failure_details (
  run_id number(19) not null,
  task_id number(19) not null,
  fail_id number(19) not null,
  line_number number(10) not null,
  error_label varchar2(40),
  error_text varchar2(4000)
);
create table verifier_descriptions (
  desc_type varchar2(30) not null,
  desc_id varchar2(40) not null,
  description varchar2(400),
  primary key (desc_type, desc_id)
);
-- Email folders, checked by the pvm EmailFolderVerifier (DefaultEmailFolderDao)
create table es_folder (
  folder_id number(19) primary key,
  folder_name varchar2(400) not null,
  userid number(19) not null
);
