#!/usr/bin/env bash
# Run by Maven (generate-sources) after target/aars.txt lists the AARs: puts their classes on the class
# path and links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/app.apk,
# the resource apk that Robolectric reads, with the R classes in target/generated-sources/r. $1: Capacitor's src/main.
set -euo pipefail
t=target; cap=$1
rm -rf $t/aar $t/assets; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res); pkgs=()
for a in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$d/res" ] || continue
  # aapt1 knows neither <id name=.../> nor android:lStar (API 31).
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
IFS=:; extra="${pkgs[*]}"; unset IFS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra" -F $t/app.apk
