-- The examples' provisioned systems: DEMO is due for a db refresh, LATER is not
insert into tnt_systems (system_code, description, next_dbrefresh_datetime, last_dbrefresh_start_datetime, last_dbrefresh_finish_datetime, last_dbrefresh_status)
  values ('DEMO', 'Demo system', sysdate - 1, sysdate - 8, sysdate - 8, 'completed');
insert into tnt_systems (system_code, description, next_dbrefresh_datetime, last_dbrefresh_start_datetime, last_dbrefresh_finish_datetime, last_dbrefresh_status)
  values ('LATER', 'Demo system refreshed yesterday', sysdate + 6, sysdate - 1, sysdate - 1, 'completed');

insert into tnt_applications (system_code, application_code, application_id, application_type, menu_prompt, note, enabled, stand_alone, menu_order)
  values ('DEMO', 'QUOTA', 'quota.jsp', 'web', 'Quota requests', 'Workspace quota', 'Y', 'N', 1);
insert into tnt_applications (system_code, application_code, application_id, application_type, menu_prompt, note, enabled, stand_alone, menu_order)
  values ('DEMO', 'ROLES', 'roles.jsp', 'web', 'Role administration', null, 'Y', 'N', 2);
insert into tnt_applications (system_code, application_code, application_id, application_type, menu_prompt, note, enabled, stand_alone, menu_order)
  values ('DEMO', 'OLD', 'old.jsp', 'web', 'Retired report', null, 'N', 'N', 3);

insert into tnt_application_roles (system_code, application_code, role_name) values ('DEMO', 'QUOTA', 'editors');
insert into tnt_application_roles (system_code, application_code, role_name) values ('DEMO', 'QUOTA', 'admins');
insert into tnt_application_roles (system_code, application_code, role_name) values ('DEMO', 'ROLES', 'admins');

insert into tnt_application_modules (system_code, application_code, module_name) values ('DEMO', 'QUOTA', 'quota');
insert into tnt_application_modules (system_code, application_code, module_name) values ('DEMO', 'ROLES', 'security');

insert into tnt_roles (system_code, role_name, source, description) values ('DEMO', 'admins', 'ldap', 'Administrators');
insert into tnt_roles (system_code, role_name, source, description) values ('DEMO', 'editors', 'ldap', 'Editors');
insert into tnt_roles (system_code, role_name, source, description) values ('DEMO', 'auditors', 'local', 'Auditors, kept by hand');

insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'admins', 'ann@example.com');
insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'admins', 'bob@example.com');
insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'admins', 'cid@example.com');
insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'editors', 'ann@example.com');
insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'editors', 'bob@example.com');
insert into tnt_role_users (system_code, role_name, user_name) values ('DEMO', 'auditors', 'eve@example.com');
