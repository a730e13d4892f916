-- Stations 9001-9005 for the database tests, in and around the box 5700-5800 / 1100-1200 (ddmm):
-- 9002 is coastal, 9003 lies outside a 30-day window from 2020-08-01, 9005 outside the box.
delete from sample where station_id between 9001 and 9005;
delete from station where id between 9001 and 9005;
insert into station values
  (9001, 57.5, 11.5, '2020-08-05 09:30', '930', 'Argos', false),
  (9002, 57.25, 11.75, '2020-08-20 14:05', '1405', 'Argos', true),
  (9003, 57.4, 11.2, '2021-03-01 12:00', '1200', 'Argos', false),
  (9004, 57.6, 11.4, '2021-08-10 06:15', '0615', 'Argos', false),
  (9005, 58.5, 11.5, '2020-08-06 10:00', '1000', 'Argos', false);
insert into sample (station_id, depth, temp, temp_qc, salin, salin_qc) values
  (9001, 0, 17.5, 1, 24.1, 1), (9001, 10, null, 9, 30.2, 1), (9002, 0, 18.0, 1, 20.0, 1),
  (9003, 0, 3.0, 1, 25.0, 1), (9004, 0, 16.5, 1, 24.8, 1), (9005, 0, 15.0, 1, 26.0, 1);
