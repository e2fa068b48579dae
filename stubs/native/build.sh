#!/bin/sh
# Builds the stand-ins for the program's Windows native libraries (see jnistub.c) during the Maven build.
# Usage: build.sh OUT JAVA_HOME, after compiling: OUT/h holds the JNI headers javac wrote (-h OUT/h) and OUT/../classes
# the classes. Writes OUT/stubs.inc (one STUB line per native method), OUT/libnativehost.so exporting them all, and a
# copy of it as lib<Name>.so for every name the code passes to System.loadLibrary. Every library exports every native
# method, because several classes declare natives without loading a library (they rely on one loaded elsewhere; the
# JVM looks a native up in every library of the class loader). Warns about native methods that nativehost.NativeHost
# lacks (their calls would throw NoSuchMethodError).
set -e
out=$1; jh=$2; dir=$(dirname "$0")
mkdir -p "$out/h"
cat /dev/null "$out"/h/*.h 2>/dev/null | awk '
# descriptor for NativeHost: program types (not java.*) become Object
function conv(s,  r, i, j, t) {
    r = ""; i = 1
    while (i <= length(s)) {
        if (substr(s, i, 1) == "L") {
            j = index(substr(s, i), ";"); t = substr(s, i, j)
            if (t !~ /^Ljava\//) t = "Ljava/lang/Object;"
            r = r t; i += j
        } else { r = r substr(s, i, 1); i++ }
    }
    return r
}
/^ \* Method:/ { meth = $3 }
/^ \* Signature:/ { sig = $3 }
/^JNIEXPORT/ {
    ret = $2; fn = $4; getline
    gsub(/^ *\(|\);$/, ""); n = split($0, t, / *, */)
    inst = (t[2] == "jobject")
    p = "(JNIEnv *env, " t[2] " self"; a = "(env, c, m" (inst ? ", self" : "")
    for (i = 3; i <= n; i++) { p = p ", " t[i] " a" i; a = a ", a" i }
    s = conv(sig); if (inst) s = "(Ljava/lang/Object;" substr(s, 2)
    k = substr(s, index(s, ")") + 1, 1)
    kind = (k == "Z") ? "Boolean" : (k == "B") ? "Byte" : (k == "C") ? "Char" : (k == "S") ? "Short" : \
           (k == "I") ? "Int" : (k == "J") ? "Long" : (k == "F") ? "Float" : (k == "D") ? "Double" : "Object"
    if (k == "V") printf "STUBV(%s, \"%s\", \"%s\", %s), %s))\n", fn, meth, s, p, a
    else printf "STUB(%s, %s, %s, \"%s\", \"%s\", %s), %s))\n", ret, kind, fn, meth, s, p, a
}' > "$out/stubs.inc"
echo "native stand-ins: $(wc -l < "$out/stubs.inc") native methods"
"$jh/bin/javap" -s -cp "$out/../classes" nativehost.NativeHost | awk '/\(/ && !/descriptor:/ { sub(/\(.*/, ""); n = $NF }
    /descriptor:/ { print n, $2 }' > "$out/host.txt"
awk -F'"' 'NR == FNR { have[$0]; next } !(($2 " " $4) in have) { print "native stand-ins: NativeHost lacks " $2 $4 }' \
    "$out/host.txt" "$out/stubs.inc"
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -I"$out" -o "$out/libnativehost.so" "$dir/jnistub.c"
for n in CalvoDexExLogGathering CalvoDexExDataGathering CalvoDexExMapiGathering NamedPipeClient CalvoDexExDLLVersionCheck \
    CalvoDexExPrivilegeCheck PowerShellCollector PowerShellCollectorWin8 EventLogCollector EventLogCollectorWin8 \
    EventPullCollector EwsCollector EwsCollectorWin8 MailboxPermUtil MailboxPermWin8 ExchangeManagedNative \
    ObjectSync ManageEngineO365Management ManageEngineO365Reports; do
    cp "$out/libnativehost.so" "$out/lib$n.so"
done
