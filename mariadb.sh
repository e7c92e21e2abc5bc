#!/usr/bin/env bash
# Starts the MariaDB server that scripts with the setting "standin.db" run their SQL on (see the README): installs
# Debian's mariadb-server when it is missing, starts it on this machine only (127.0.0.1:3306) and gives the
# stand-in its login (user standin, password standin). Does nothing more when the server already answers.
set -euo pipefail
if ! command -v mariadbd > /dev/null; then
  apt-get update && apt-get install -y mariadb-server
fi
if ! mariadb-admin ping > /dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql > /dev/null
  setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 > /dev/null 2>&1 < /dev/null &
  for _ in $(seq 60); do mariadb-admin ping > /dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'standin'@'localhost' IDENTIFIED BY 'standin';
  CREATE USER IF NOT EXISTS 'standin'@'127.0.0.1' IDENTIFIED BY 'standin';
  GRANT ALL ON *.* TO 'standin'@'localhost'; GRANT ALL ON *.* TO 'standin'@'127.0.0.1';"
