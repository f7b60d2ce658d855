-- Statistics the tnt searches record (DefaultStatsRecorder) and QueryWorker reads back
-- (DefaultStatsReader): one value per statistic and day.
create table tnt_statistics (
  service varchar2(100),
  component varchar2(100),
  subcomponent varchar2(100),
  metric varchar2(100),
  host varchar2(255),
  name varchar2(255),
  detail varchar2(4000),
  stat_date date not null,
  stat_value number(10) not null
);
