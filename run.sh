#!/bin/bash
# Start command: runs the app's MainActivity in Robolectric (stubs/Run.java), reading one action a
# line from standard input. Builds first when the sources are newer than the last build.
set -e
D=$(cd "$(dirname "$0")" && pwd)
T=$D/target
if [ ! -f "$T/run.stamp" ] || [ -n "$(find "$D/src" "$D/stubs" "$D/pom.xml" -newer "$T/run.stamp" -print -quit)" ]; then
    mvn -B -q -f "$D/pom.xml" test-compile >&2
    touch "$T/run.stamp"
fi
if [ ! -f "$T/classpath.txt" ] || [ "$D/pom.xml" -nt "$T/classpath.txt" ]; then
    mvn -B -q -f "$D/pom.xml" dependency:build-classpath -Dmdep.outputFile="$T/classpath.txt" -Dmdep.includeScope=test >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$T/test-classes:$T/classes:$(cat "$T/classpath.txt")" stubs.Run
