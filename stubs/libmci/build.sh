#!/bin/bash
# Builds the libmci stand-in (mci.c, written for this project) as OUTPUT_DIR/libmci.so for this
# machine's architecture. Usage: build.sh OUTPUT_DIR   (JAVA_HOME is taken from javac when unset)
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libmci.so" "$(dirname "$0")/mci.c" -lpthread
