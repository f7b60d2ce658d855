-- Sample email folders of the people in people.ldif; carol (1003) has none
insert into es_folder (folder_id, folder_name, userid) values (1, '/alice/INBOX', 1001);
insert into es_folder (folder_id, folder_name, userid) values (2, '/bob/INBOX', 1002);
insert into es_folder (folder_id, folder_name, userid) values (4, '/dave/INBOX', 1004);
insert into es_folder (folder_id, folder_name, userid) values (5, '/test.user/INBOX', 1005);
commit;
