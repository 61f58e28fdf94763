#!/bin/sh -e
# Unpacks the AARs, merges all resources with aapt, compiles the R classes and the AAR classes into target/classes.
T=target; S=; P=
mkdir -p $T/classes $T/r
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P${P:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J $T/r --extra-packages $P
javac -nowarn -d $T/classes $(find $T/r -name R.java)
