#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR copied to $1, put its classes into $2,
# and make R for the app and for every library with resources with Debian's aapt into $3.
set -e
aars="$1"; classes="$2"; rdir="$3"; apk="$4"
mkdir -p "$classes" "$rdir"
res=""; pkgs=""
for aar in "$aars"/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J "$rdir" \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
