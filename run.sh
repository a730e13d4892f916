#!/usr/bin/env bash
# Starts what the portal needs on this machine, then runs Maven with the given goals pointed at it:
# - PostgreSQL 15 from Debian's packages (installed when missing), run as the postgres user on
#   localhost:5432, with the account DB_USERNAME (password DB_PASSWORD) that portal.smhi2.getDasStations
#   names and the databases smhi_shark, bed and syke, each holding src/main/resources/schema.sql;
# - the stand-in for the two remote services, stubs/RemoteServices.java, on localhost:$STUB_PORT (8089).
# Safe to run twice. With no goals it only starts PostgreSQL. Examples: bash run.sh verify, bash run.sh jetty:run
set -euo pipefail
cd "$(dirname "$0")"

[ -x /usr/lib/postgresql/15/bin/pg_ctl ] || { apt-get update && apt-get install -y postgresql; }
install -d -o postgres -g postgres /var/run/postgresql
pg_lsclusters -h 15 main | grep -q online || runuser -u postgres -- pg_ctlcluster 15 main start

export PGOPTIONS="-c client_min_messages=warning"
sql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA -c "$1"; }
[ "$(sql "select 1 from pg_roles where rolname = 'DB_USERNAME'")" = 1 ] || sql "create role \"DB_USERNAME\" login password 'DB_PASSWORD'"
for db in smhi_shark bed syke; do
  [ "$(sql "select 1 from pg_database where datname = '$db'")" = 1 ] || sql "create database $db owner \"DB_USERNAME\""
  PGPASSWORD=DB_PASSWORD psql -v ON_ERROR_STOP=1 -q -h localhost -U DB_USERNAME -d $db -f src/main/resources/schema.sql
done
[ $# -gt 0 ] || exit 0

port=${STUB_PORT:-8089}
(cd stubs && exec java RemoteServices.java "$port") & stub=$!
trap 'kill $stub' EXIT
for i in $(seq 60); do (echo > /dev/tcp/localhost/$port) 2>/dev/null && break; sleep 0.5; done

mvn -B -Dportal.dk.url=http://localhost:$port/getBEDDKStations/ -Dportal.vesla.url=http://localhost:$port/vesla/csv "$@"
