#!/usr/bin/env bash
# Stand-in do cartão inteligente: cria em DIR (vazio a cada vez) um token SoftHSM com PIN 1234 e uma chave RSA
# com certificado (CN=Token SoftHSM), e o arquivo PKCS#12 do stand-in do Windows-MY (CN=Repositorio Windows-MY,
# senha 123456). Use com SOFTHSM2_CONF=DIR/softhsm2.conf.
set -e
dir=$(realpath -m "${1:?uso: token.sh DIR}")
rm -rf "$dir"
mkdir -p "$dir/tokens"
echo "directories.tokendir = $dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label Teste --pin 1234 --so-pin 1234 > /dev/null
printf 'name=SoftHSM\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
keytool -genkeypair -alias token -keyalg RSA -keysize 2048 -dname "CN=Token SoftHSM" -storetype PKCS11 \
	-keystore NONE -storepass 1234 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg"
keytool -genkeypair -alias windows -keyalg RSA -keysize 2048 -dname "CN=Repositorio Windows-MY" \
	-storetype PKCS12 -keystore "$dir/windows-my.p12" -storepass 123456
