-- Schema that portal.smhi2.SharkDataHandler reads: one row per station, one row per sample of a
-- station with a value and a qc column for each parameter after OBSDEP in Util.hydrochemColName.
create table if not exists station (
  id integer primary key,
  latitude double precision not null,
  longitude double precision not null,
  obsdate timestamp not null,
  obstime varchar(8) not null,
  ship varchar(25),
  coastal boolean not null default false
);

create table if not exists sample (
  station_id integer not null references station (id),
  depth double precision not null,
  temp double precision, temp_qc integer,
  salin double precision, salin_qc integer,
  totoxy double precision, totoxy_qc integer,
  po4p double precision, po4p_qc integer,
  totp double precision, totp_qc integer,
  sio4 double precision, sio4_qc integer,
  no3n double precision, no3n_qc integer,
  no2n double precision, no2n_qc integer,
  no23n double precision, no23n_qc integer,
  nh4n double precision, nh4n_qc integer,
  totn double precision, totn_qc integer,
  chl double precision, chl_qc integer
);
