#!/usr/bin/env bash
# Starts the app as a launcher starts it (Game under Robolectric, with the native and store
# stand-ins) and sends it each line of the file given, or of standard input. See README.md.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=target/fb/hosts -Djavax.net.ssl.keyStore=target/fb/graph.p12 \
    -Djavax.net.ssl.keyStorePassword=changeit -Djavax.net.ssl.trustStore=target/fb/graph.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit --add-opens=java.base/java.io=ALL-UNNAMED \
    -Dstart.input="${1:--}" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.allaria.gamedoithuong.Start
