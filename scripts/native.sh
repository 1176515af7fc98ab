#!/bin/bash
# Builds the app's own JNI code (src/main/jni) and the native stand-ins (stubs/native) with gcc into
# <target>/native: each <name>.c becomes lib<name>.so, a shared library, or an executable of that
# name when it holds a main function.
# Usage: native.sh <basedir> <targetdir>
set -euo pipefail
base=$1
target=$2
cd "$base"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
for source in src/main/jni/*.c stubs/native/*.c; do
  [ -e "$source" ] || continue
  out="$target/native/lib$(basename "$source" .c).so"
  [ "$out" -nt "$source" ] && continue
  if grep -q 'int main(' "$source"; then
    gcc -O2 -o "$out" "$source" -lpthread
  else
    gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$out" "$source" -lpthread
  fi
done
