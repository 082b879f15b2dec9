#!/bin/bash
# Unpacks the AARs in target/aar (classes to target/classes); aapt writes target/app.ap_ and the Rs.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aars gen && mkdir -p aars gen classes
res=() pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
  d=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' aars/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J gen -F app.ap_
# the app's R is committed
rm gen/top/garvavex/bbs/app/R.java
