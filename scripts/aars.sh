#!/bin/bash
# Explodes the AAR libraries that maven-dependency-plugin copied to target/aars/{compile,test},
# puts their classes on the class path (target/classes, target/test-classes), then runs aapt
# once over the app's resources and the libraries' resources: R.java and the resource apk.
# Usage: aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
res_args=()
packages=()
for scope in compile test; do
  if [ "$scope" = compile ]; then dest=$target/classes; else dest=$target/test-classes; fi
  mkdir -p "$dest"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aars/compile/$name.aar" ] && continue
    dir=$target/aars/exploded/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "$aar")")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$dest" && jar xf "$(realpath "$jar")")
    done
    if [ "$scope" = compile ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && packages+=("$pkg")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    fi
  done
done
rm -rf "$dest/META-INF/"*.SF "$dest/META-INF/"*.RSA 2>/dev/null || true
mkdir -p "$target/generated-sources/r"
extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" "${extra[@]}" -J "$target/generated-sources/r" -F "$target/app.ap_"
