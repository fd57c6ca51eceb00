#!/usr/bin/env bash
# Starts PostgreSQL on this machine (installing it from Debian's packages where missing), makes the
# role and database the demo reads (user zhuzhou, password zhuzhou, database zhuzhou) and loads
# the sample table zhuzhou_log.
set -eu
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
# Start the cluster and wait until it answers: a machine that stopped may have left it down, or going down.
for attempt in $(seq 30); do
  pg_isready -q && break
  pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start || true
  sleep 1
done
as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
as_postgres "-c \"SELECT 1 FROM pg_roles WHERE rolname='zhuzhou'\"" | grep -q 1 ||
  as_postgres "-c \"CREATE ROLE zhuzhou LOGIN PASSWORD 'zhuzhou'\""
as_postgres "-c \"SELECT 1 FROM pg_database WHERE datname='zhuzhou'\"" | grep -q 1 ||
  as_postgres "-c \"CREATE DATABASE zhuzhou OWNER zhuzhou\""
PGPASSWORD=zhuzhou PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U zhuzhou -d zhuzhou -f zhuzhou_log.sql
