#!/usr/bin/env bash
# Sets up and starts a local Corda network with the CorDapp under target/nodes: a notary, the
# issuer Twig and two parties, each with an RPC user user1/test and its shell on an SSH port.
# "./network.sh stop" stops the nodes. Needs the built jar (mvn package) and JAVA_HOME set to JDK 8.
set -euo pipefail
cd "$(dirname "$0")"
dir=target/nodes
if [ "${1:-}" = stop ]; then
  for p in "$dir"/*/pid; do kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; done
  exit 0
fi
jar=target/security-1.0.jar
[ -f "$jar" ] || { echo "build the CorDapp first: mvn package"; exit 1; }
java="$JAVA_HOME/bin/java"
for a in corda corda-tools-network-bootstrapper; do
  mvn -q dependency:copy -Dartifact=net.corda:$a:4.8 -DoutputDirectory=target/corda -Dmdep.stripVersion=true
done
rm -rf "$dir"
i=0
for name in Notary Twig PartyA PartyB; do
  n="$dir/$name"; mkdir -p "$n/cordapps"
  cp "$jar" "$n/cordapps/"; cp target/corda/corda.jar "$n/"
  extra=""; [ $name = Notary ] && extra="notary { validating = false }"
  cat > "$n/node.conf" <<CONF
myLegalName = "O=$name,L=London,C=GB"
p2pAddress = "localhost:1${i}002"
rpcSettings { address = "localhost:1${i}003", adminAddress = "localhost:1${i}004" }
sshd { port = 222$i }
rpcUsers = [{ user = "user1", password = "test", permissions = ["ALL"] }]
devMode = true
$extra
CONF
  (cd "$n" && "$java" -jar corda.jar run-migration-scripts --core-schemas --app-schemas > migration.log 2>&1)
  i=$((i + 1))
done
"$java" -jar target/corda/corda-tools-network-bootstrapper.jar --dir "$dir"
for n in "$dir"/*/; do
  (cd "$n"; nohup "$java" -jar corda.jar --no-local-shell > node.out 2>&1 & echo $! > pid)
done
echo "Nodes starting (a minute or two). Shells: ssh -p 2220..2223 user1@localhost, password test."
