#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that maven-dependency-plugin copied to aar/, puts their
# classes in classes/, and packs the manifest with our res and theirs into ht.ap_ with Debian's aapt.
# The libraries' R classes are generated and compiled; net.selnodor.ht.R is hand-written.
set -euo pipefail
src=$(dirname "$0")/src/main
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -I "$1" \
  -S "$src/res" "${res[@]}" -F ht.ap_ -J gen --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn --release 17 -d classes $(find gen -name R.java)
