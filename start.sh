#!/usr/bin/env bash
# Starts the stand-in server (stubs/unnamed/StandInServer.java) on 127.0.0.1:8090, then the browser in
# MicroEmulator's window with the application property Login-Server pointing the program at that server.
set -eu
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
java -cp "$cp" unnamed.StandInServer 8090 &
server=$!
trap 'kill $server' EXIT
printf 'Login-Server: http://127.0.0.1:8090\n' > target/start.jad
# the phone's memory card, drive E:, is the file-system root e: (MicroEmulator keeps its roots in this folder)
mkdir -p ~/.microemulator/filesystem/e:
java -Dfileconn.dir.memorycard=file:///e:/ -cp "$cp" org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad target/start.jad com.qq.main.MainMidlet
