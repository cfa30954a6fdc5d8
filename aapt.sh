#!/bin/bash
# Unzips each AAR's classes into target/classes and makes R for the app and every library package.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir -p $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  # aapt 1 reads no <id> tag: the same id as an item
  [ -f $d/res/values/values.xml ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
# BuildConfig: the fields the code reads; the flavour comes from the pom (-Dflavor=eng)
dir=$t/generated-sources/r/com/pelvetia/acesoft
mkdir -p $dir
cat > $dir/BuildConfig.java <<JAVA
package com.pelvetia.acesoft;

public final class BuildConfig {
    public static final String FLAVOR = "${1:-}";
}
JAVA
