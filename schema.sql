-- The main database of the server and the report generator (MariaDB).
-- Load with: mariadb -h 127.0.0.1 -u root < schema.sql
CREATE DATABASE IF NOT EXISTS bririria;
USE bririria;

CREATE TABLE IF NOT EXISTS settings (
  name VARCHAR(64) PRIMARY KEY,
  value TEXT NOT NULL DEFAULT ''
);
INSERT IGNORE INTO settings (name, value) VALUES ('license', ''), ('facturaId', '');

CREATE TABLE IF NOT EXISTS workers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  wg_id INT NOT NULL DEFAULT 0,
  name VARCHAR(255) NOT NULL DEFAULT '',
  deleted TINYINT NOT NULL DEFAULT 0,
  gender INT NOT NULL DEFAULT 0,
  units INT NOT NULL DEFAULT 0,
  units_orig INT NOT NULL DEFAULT 0,
  stopping_frequency INT NOT NULL DEFAULT 0,
  cnp VARCHAR(32) NOT NULL DEFAULT '',
  nr_matricola VARCHAR(64) NOT NULL DEFAULT '',
  functia VARCHAR(255) NOT NULL DEFAULT '',
  workerImage TEXT,
  hire_day DATE NOT NULL DEFAULT '1900-01-01',
  fire_date DATE NOT NULL DEFAULT '1900-01-01'
);

CREATE TABLE IF NOT EXISTS workers_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL DEFAULT '',
  deleted TINYINT NOT NULL DEFAULT 0,
  pontaj_group INT NOT NULL DEFAULT 0,
  in_yellow INT NOT NULL DEFAULT 0,
  in_red INT NOT NULL DEFAULT 0,
  out_yellow INT NOT NULL DEFAULT 0,
  out_red INT NOT NULL DEFAULT 0,
  in_out_offset INT NOT NULL DEFAULT 0,
  max_late INT NOT NULL DEFAULT 0,
  overtime_offset INT NOT NULL DEFAULT 0,
  max_worktime INT NOT NULL DEFAULT 0,
  overtimeLimitAfter INT NOT NULL DEFAULT 0,
  normalWorktime INT NOT NULL DEFAULT 8,
  normalWorktimeMinutes INT NOT NULL DEFAULT 0,
  overtimeLimitBefore INT NOT NULL DEFAULT 0,
  dailyBreakInMinutes INT NOT NULL DEFAULT 0,
  weeklyWorkdaysNum INT NOT NULL DEFAULT 5,
  lateOffset INT NOT NULL DEFAULT 0,
  f_overtimeCompansateLates INT NOT NULL DEFAULT 0,
  f_breaktime_is_indoor INT NOT NULL DEFAULT 0,
  f_countLates INT NOT NULL DEFAULT 0,
  f_countOvertime INT NOT NULL DEFAULT 0,
  f_outime_as_workhours INT NOT NULL DEFAULT 0,
  f_raportStrict INT NOT NULL DEFAULT 0,
  zileNormOreSuplimentare INT NOT NULL DEFAULT 0,
  zileNormOreNoapte INT NOT NULL DEFAULT 0,
  zileNormOreSupliNoapte INT NOT NULL DEFAULT 0,
  zileWeekendOreNormale INT NOT NULL DEFAULT 0,
  zileWeekendOreSuplimentare INT NOT NULL DEFAULT 0,
  zileWeekendOreNoapte INT NOT NULL DEFAULT 0,
  zileWeekendSupliNoapte INT NOT NULL DEFAULT 0,
  zileSarbOreNormale INT NOT NULL DEFAULT 0,
  zileSarbOreSuplimentare INT NOT NULL DEFAULT 0,
  zileSarbOreNoapte INT NOT NULL DEFAULT 0,
  zileSarbSupliNoapte INT NOT NULL DEFAULT 0,
  nighthourStart INT NOT NULL DEFAULT 1320,
  nighthourEnd INT NOT NULL DEFAULT 360,
  f_rotunjire INT NOT NULL DEFAULT 0,
  f_overtime_limit_apply_for_rests INT NOT NULL DEFAULT 0,
  overtime_offset_min INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS worker_wg_relation (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL,
  wg_id INT NOT NULL,
  start_date DATE NOT NULL,
  INDEX (w_id, start_date)
);

CREATE TABLE IF NOT EXISTS access_cards (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL DEFAULT 0,
  card_number BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS templates_fpc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL DEFAULT 0,
  finger VARCHAR(32) NULL DEFAULT NULL,
  tpl MEDIUMBLOB,
  tpl_size BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS finger_terminal_relation (
  id INT AUTO_INCREMENT PRIMARY KEY,
  fpc_id INT NOT NULL DEFAULT 0,
  t_id INT NOT NULL DEFAULT 0,
  position_in_terminal INT NOT NULL DEFAULT -1,
  correct_state INT NOT NULL DEFAULT 0,
  error_on_sync INT NOT NULL DEFAULT 0,
  state INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS terminals_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL DEFAULT '',
  path VARCHAR(255) NOT NULL DEFAULT '/',
  mainEntry TINYINT NOT NULL DEFAULT 0,
  deleted TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS terminals (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL DEFAULT '',
  username VARCHAR(64) NOT NULL DEFAULT '',
  password VARCHAR(64) NOT NULL DEFAULT '',
  ip VARCHAR(64) NOT NULL DEFAULT '',
  port INT NOT NULL DEFAULT 0,
  tg_id INT NOT NULL DEFAULT 0,
  terminal_type INT NOT NULL DEFAULT 0,
  units_mod INT NOT NULL DEFAULT 0,
  dir TINYINT(1) NOT NULL DEFAULT 1,
  is_turnikat TINYINT(1) NOT NULL DEFAULT 0,
  deleted TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS door_open_interval (
  id INT AUTO_INCREMENT PRIMARY KEY,
  t_id INT NOT NULL,
  daily TINYINT NOT NULL DEFAULT 0,
  weekly TINYINT NOT NULL DEFAULT 0,
  monthly TINYINT NOT NULL DEFAULT 0,
  enabled TINYINT NOT NULL DEFAULT 1,
  lock_door TINYINT NOT NULL DEFAULT 0,
  `day` INT NOT NULL DEFAULT 0,
  start_time TIME NOT NULL,
  end_time TIME NOT NULL,
  start_date DATE NOT NULL,
  end_date DATE NULL DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS cameras (
  id INT AUTO_INCREMENT PRIMARY KEY,
  terminal_id INT NOT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  cam_name VARCHAR(255) NOT NULL DEFAULT '',
  stream_ip VARCHAR(64) NOT NULL DEFAULT '',
  stream_port INT NOT NULL DEFAULT 80,
  stream_link VARCHAR(255) NOT NULL DEFAULT '',
  stream_user VARCHAR(64) NOT NULL DEFAULT '',
  stream_password VARCHAR(64) NOT NULL DEFAULT '',
  save_image INT NOT NULL DEFAULT 0,
  sample_image_sec INT NOT NULL DEFAULT 1,
  direction INT NOT NULL DEFAULT 2,
  nuuo_port INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS blacklist (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL,
  tg_id INT NOT NULL,
  INDEX (w_id, tg_id)
);

CREATE TABLE IF NOT EXISTS events (
  id INT AUTO_INCREMENT PRIMARY KEY,
  term_id INT NOT NULL,
  tg_id INT NOT NULL,
  direction INT NOT NULL,
  w_id INT NOT NULL,
  wg_id INT NOT NULL,
  temp_id INT NOT NULL,
  time_s DATETIME NOT NULL,
  type INT NOT NULL,
  apb INT NOT NULL DEFAULT 0,
  image_filename VARCHAR(255) NULL,
  active TINYINT NOT NULL DEFAULT 1,
  INDEX (w_id, time_s),
  INDEX (time_s)
);

CREATE TABLE IF NOT EXISTS blocked_events (
  id INT AUTO_INCREMENT PRIMARY KEY,
  term_id INT NOT NULL,
  tg_id INT NOT NULL,
  direction INT NOT NULL,
  w_id INT NOT NULL,
  wg_id INT NOT NULL,
  temp_id INT NOT NULL,
  time_s DATETIME NOT NULL,
  type INT NOT NULL,
  msg TEXT,
  image_filename VARCHAR(255) NULL,
  INDEX (time_s)
);

CREATE TABLE IF NOT EXISTS failed_events (
  id INT AUTO_INCREMENT PRIMARY KEY,
  t_id INT NOT NULL,
  direction INT NOT NULL,
  atTime DATETIME NOT NULL,
  image_filename VARCHAR(255) NULL,
  INDEX (atTime)
);

CREATE TABLE IF NOT EXISTS online_servers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  base_terminal_group INT NOT NULL DEFAULT 0,
  server_local_ipaddress VARCHAR(64) NOT NULL DEFAULT '',
  server_local_port INT NOT NULL DEFAULT 0,
  server_extern_ipaddress VARCHAR(64) NOT NULL DEFAULT '',
  server_extern_port INT NOT NULL DEFAULT 0,
  mac VARCHAR(64) NOT NULL DEFAULT '',
  server_version VARCHAR(64) NOT NULL DEFAULT '',
  sync_flag TINYINT NOT NULL DEFAULT 0,
  refresh_flag TINYINT NOT NULL DEFAULT 0,
  UNIQUE KEY (name)
);

CREATE TABLE IF NOT EXISTS holidays (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL DEFAULT 0,
  wg_id INT NOT NULL DEFAULT 0,
  global TINYINT NOT NULL DEFAULT 0,
  `from` DATE NOT NULL,
  `to` DATE NOT NULL,
  type VARCHAR(16) NOT NULL DEFAULT 'CO',
  hour INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS timetable_v2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id INT NOT NULL DEFAULT 0,
  worker_id INT NOT NULL DEFAULT 0,
  on_date DATE NOT NULL,
  start_time TIME NOT NULL,
  end_time TIME NOT NULL,
  INDEX (on_date)
);

CREATE TABLE IF NOT EXISTS access_controll (
  id INT AUTO_INCREMENT PRIMARY KEY,
  wg_id INT NOT NULL DEFAULT 0,
  tg_id INT NOT NULL DEFAULT 0,
  AntiPassback_active TINYINT NOT NULL DEFAULT 0,
  AntiPassback_blocking TINYINT NOT NULL DEFAULT 0,
  AccessControll_blocking TINYINT NOT NULL DEFAULT 0,
  timetable_inactive TINYINT NOT NULL DEFAULT 1,
  holiday_access TINYINT NOT NULL DEFAULT 1,
  in_offset INT NOT NULL DEFAULT 0,
  out_offset INT NOT NULL DEFAULT 0,
  AccessControll_levels INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS webuser_users (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL DEFAULT 0,
  activated TINYINT NOT NULL DEFAULT 0,
  class INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS android_clients (
  id INT AUTO_INCREMENT PRIMARY KEY,
  registration_id VARCHAR(255) NOT NULL,
  webuser_id INT NOT NULL,
  app_type INT NOT NULL
);

CREATE TABLE IF NOT EXISTS system_alert (
  id INT AUTO_INCREMENT PRIMARY KEY,
  terminal_id INT NOT NULL DEFAULT 0,
  terminal_group_id INT NOT NULL DEFAULT 0,
  type INT NOT NULL,
  time INT NOT NULL,
  message TEXT,
  sync_time INT NOT NULL DEFAULT 0,
  sync_flag TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS reports_stack (
  id INT AUTO_INCREMENT PRIMARY KEY,
  periodStart INT NOT NULL,
  periodEnd INT NOT NULL,
  workers_group_id INT NOT NULL DEFAULT 0,
  worker_id INT NOT NULL DEFAULT 0,
  complitionPercent FLOAT NOT NULL DEFAULT 0,
  errorMessage TEXT,
  statusText VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS reports_terminalgroup_relation (
  id INT AUTO_INCREMENT PRIMARY KEY,
  report_id INT NOT NULL,
  terminalgroup_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS reports_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  reports_stack_id INT NOT NULL,
  workers_id INT NOT NULL,
  reportDate DATE NOT NULL,
  totalWorked BIGINT NOT NULL DEFAULT 0,
  totalIn BIGINT NOT NULL DEFAULT 0,
  totalOut BIGINT NOT NULL DEFAULT 0,
  lates BIGINT NOT NULL DEFAULT 0,
  normalHours BIGINT NOT NULL DEFAULT 0,
  nightHours BIGINT NOT NULL DEFAULT 0,
  holidayHours BIGINT NOT NULL DEFAULT 0,
  overtime1 BIGINT NOT NULL DEFAULT 0,
  overtime2 BIGINT NOT NULL DEFAULT 0,
  missingHours BIGINT NOT NULL DEFAULT 0,
  motivateServici BIGINT NOT NULL DEFAULT 0,
  motivatePersonal BIGINT NOT NULL DEFAULT 0,
  breakTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS reports_rounded_values (
  id INT AUTO_INCREMENT PRIMARY KEY,
  report_stack_id INT NOT NULL,
  workerId INT NOT NULL,
  report_info_id INT NOT NULL,
  reportDate DATE NOT NULL,
  holidays TEXT,
  normalHours INT NOT NULL DEFAULT 0,
  nightHours INT NOT NULL DEFAULT 0,
  overtime1 INT NOT NULL DEFAULT 0,
  overtime2 INT NOT NULL DEFAULT 0,
  nationalHolidayHours INT NOT NULL DEFAULT 0,
  delegationHours INT NOT NULL DEFAULT 0,
  missingHours INT NOT NULL DEFAULT 0,
  roundedHours INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS reports_events (
  id INT AUTO_INCREMENT PRIMARY KEY,
  reports_stack_id INT NOT NULL,
  events_id INT NOT NULL,
  workers_id INT NOT NULL,
  reportDate DATE NOT NULL
);

CREATE TABLE IF NOT EXISTS freepass (
  id INT AUTO_INCREMENT PRIMARY KEY,
  w_id INT NOT NULL,
  aTime DATETIME NOT NULL,
  hours INT NOT NULL DEFAULT 0,
  minutes INT NOT NULL DEFAULT 0,
  countable TINYINT NOT NULL DEFAULT 1,
  anulat TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS delegatii (
  id INT AUTO_INCREMENT PRIMARY KEY,
  worker_id INT NOT NULL,
  onDate DATE NOT NULL,
  worked_hours INT NOT NULL DEFAULT 0,
  overtime_hours INT NOT NULL DEFAULT 0
);
