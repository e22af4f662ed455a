#!/bin/bash
# Compiles every Java file of the tree at once (the profile "whole") and prints the count of errors left.
# $1: the compile class path, which holds the Kotlin classes and the AARs' classes in target/classes.
cd "$(dirname "$0")/.."
mkdir -p target/whole
javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 -d target/whole -cp "$1" \
  $(find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null) > target/whole.log 2>&1
n=$(grep -c ': error: ' target/whole.log)
echo "Whole tree: $n errors (target/whole.log lists them)"
