#!/bin/sh
# Builds the files folder of the server stand-in, target/stub-files: its icons, and for each
# sample game a small apk that aapt packs from a manifest naming the game's package, so that
# getPackageArchiveInfo reads it. Usage: make-files.sh <framework-res.apk>
set -e
out=target/stub-files
mkdir -p "$out/apk" target/stub-apk
cp -r stubs/server/files/. "$out/"
for package in $(sed -n 's/.*"packagename": "\([^"]*\)".*/\1/p' stubs/server/games.json); do
    [ -f "$out/apk/$package.apk" ] && continue
    mkdir -p "target/stub-apk/$package"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="1" android:versionName="1.0" />\n' \
        "$package" > "target/stub-apk/$package/AndroidManifest.xml"
    aapt package -f -M "target/stub-apk/$package/AndroidManifest.xml" -I "$1" -F "$out/apk/$package.apk"
done
