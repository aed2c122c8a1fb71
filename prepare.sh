#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (app) and target/aar-test (tests only), puts their
# classes on the class path, links the app's resources with theirs into R.java and target/resources.ap_,
# and turns src/main/aidl into Java.
set -e
base=$2
unpack() { # folder of AARs, folder for their classes
  cd "$1"
  for f in *.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d" && mkdir "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -s "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" || true
    done
  done
}
mkdir -p "$1/classes" "$1/test-classes"
[ -d "$1/aar-test" ] && unpack "$1/aar-test" "$1/test-classes"
unpack "$1/aar" "$1/classes"
res= pkgs=
for d in */; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $PWD/$d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p ../generated-sources/r ../generated-sources/aidl
aapt package -f -m --auto-add-overlay -J ../generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F ../resources.ap_
if [ -d "$base/src/main/aidl" ]; then
  find "$base/src/main/aidl" -name '*.aidl' -exec aidl -I"$base/src/main/aidl" -o../generated-sources/aidl {} \;
fi
