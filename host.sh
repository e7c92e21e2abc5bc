#!/usr/bin/env bash
# Starts the program on a script: builds the three modules, then runs standin.Host <script.json>.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests install > /dev/null
mvn -B -q -pl 002_cbc dependency:build-classpath -Dmdep.outputFile=target/host.cp > /dev/null
exec java -cp "002_cbc/target/classes:$(cat 002_cbc/target/host.cp)" standin.Host "$@"
