-- A small sample of wind-turbine logs: two generators, sessions an hour or more apart, warnings
-- and faults, and fault paths that repeat across sessions.
DROP TABLE IF EXISTS zhuzhou_log;
CREATE TABLE zhuzhou_log (generator_id integer, occurrency_tm timestamp, tag_new varchar, log_type varchar);
INSERT INTO zhuzhou_log VALUES
  (1, '2020-01-01 08:00:00', 'temp_warn', '警告'),
  (1, '2020-01-01 08:20:00', 'pitch_warn', '警告'),
  (1, '2020-01-01 08:40:00', 'grid_fault', '故障'),
  (1, '2020-01-01 12:00:00', 'temp_warn', '警告'),
  (1, '2020-01-01 12:30:00', 'pitch_warn', '警告'),
  (1, '2020-01-01 13:00:00', 'grid_fault', '故障'),
  (1, '2020-01-01 17:00:00', 'yaw_warn', '警告'),
  (1, '2020-01-01 17:10:00', 'yaw_warn', '警告'),
  (1, '2020-01-01 17:50:00', 'overspeed_fault', '故障'),
  (1, '2020-01-02 01:00:00', 'pitch_warn', '警告'),
  (1, '2020-01-02 01:20:00', 'grid_fault', '故障'),
  (2, '2020-01-01 09:15:00', 'temp_warn', '警告'),
  (2, '2020-01-01 09:45:00', 'pitch_warn', '警告'),
  (2, '2020-01-01 10:05:00', 'grid_fault', '故障'),
  (2, '2020-01-01 14:10:00', 'yaw_warn', '警告'),
  (2, '2020-01-01 14:30:00', 'yaw_warn', '警告'),
  (2, '2020-01-01 14:40:00', 'overspeed_fault', '故障'),
  (2, '2020-01-01 20:00:00', 'pitch_warn', '警告'),
  (2, '2020-01-01 20:30:00', 'temp_warn', '警告'),
  (2, '2020-01-02 03:00:00', 'pitch_warn', '警告'),
  (2, '2020-01-02 03:30:00', 'grid_fault', '故障');
