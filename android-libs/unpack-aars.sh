#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies put in target/aars: the AAR into target/aar/<name>/
# (its res/ and AndroidManifest.xml stay there for aapt), its classes.jar and libs/*.jar into
# target/classes, so that the library classes reach every module that depends on this one.
set -euo pipefail
target=$1
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  touch "$dir/.done"
done
