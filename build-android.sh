#!/bin/sh
# Generates R and the resource package from src/main/res, src/main/assets and the support
# libraries' AARs (copied by Maven into target/aar), and puts the AARs' classes on the class path.
set -e
cd "$(dirname "$0")"
mkdir -p target/generated-sources/r target/classes
res="-S src/main/res"
pkgs="com.ixtenix.funnetworks:com.ixtenix.ads:com.ixtenix.promo.news"   # the R classes the project's own packages import
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  case "$d" in */monitor) continue;; esac      # test library: its classes go on the test class path only
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  ${pkgs:+--extra-packages $pkgs}
