#!/bin/sh
# Builds the server and the executor install (without tests) and starts the server, which starts the executor;
# extra arguments are passed to Java, e.g. -Dserver.port=9090.
# Settings: com.talbetia.enterprise.server.rest.impl/src/main/resources/server.config (every key can be overridden
# with -D<key>=<value>).
set -e
cd "$(dirname "$0")"
IMPL=com.talbetia.enterprise.server.rest.impl
mvn -B -q -ntp -pl $IMPL -am package -DskipTests dependency:build-classpath \
    -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java "$@" -cp "$IMPL/target/classes:$(cat $IMPL/target/classpath.txt)" \
    com.talbetia.enterprise.server.application.ServerLauncher
