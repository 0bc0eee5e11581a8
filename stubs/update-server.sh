#!/usr/bin/env bash
# 替身：更新服务器（此处不可得）。用法：stubs/update-server.sh VERSION
# 把应用程序替身（stubs/app）编译成 sms.jar，与内容为 VERSION 的 version.txt 一起打进
# stubs/served/sms-VERSION.zip，在旁边写 update.properties（lastVersion、zipFile），
# 然后在 127.0.0.1:8000 上提供该目录。
set -eu
version=${1:?用法：stubs/update-server.sh VERSION}
here=$(cd "$(dirname "$0")" && pwd)
served=$here/served
build=$(mktemp -d)
javac -d "$build/classes" "$here/app/cn/mcqj/sms/comp/LoginFrame.java"
jar cf "$build/sms.jar" -C "$build/classes" .
echo "$version" > "$build/version.txt"
rm -rf "$served"
mkdir -p "$served"
jar cfM "$served/sms-$version.zip" -C "$build" sms.jar -C "$build" version.txt
printf 'lastVersion=%s\nzipFile=sms-%s.zip\n' "$version" "$version" > "$served/update.properties"
rm -rf "$build"
cd "$served"
exec python3 -m http.server 8000 --bind 127.0.0.1
