-- Stand-in XMPP server (Debian prosody 0.12) for the main app's XMPP layer (Smack 3.2.1), domain mobileloc.local.
-- Started and stopped by stubs/start.sh and stubs/stop.sh (through start-prosody.sh / stop-prosody.sh here).
-- Data, pidfile, log, certificate and the two local modules live in the run folder:
-- ${STUBS_DATA:-/tmp/mobileloc-stubs}/prosody (start-prosody.sh fills it). prosodyctl reads this file too,
-- so it must see the same STUBS_DATA: prosodyctl --config stubs/xmpp/prosody.cfg.lua register UID mobileloc.local PWD

local data = (ENV_STUBS_DATA or "/tmp/mobileloc-stubs") .. "/prosody"

-- Runs as root here; mod_posix refuses to run as root without this.
run_as_root = true

pidfile      = data .. "/prosody.pid"
data_path    = data
plugin_paths = { data .. "/plugins" }
certificates = data .. "/certs"

-- Loopback only, plain c2s (STARTTLS offered) on 15222; no s2s, no HTTP, no admin socket.
interfaces       = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports        = { 15222 }
c2s_direct_tls_ports = { }
s2s_ports        = { }

modules_enabled = {
	"roster";
	"saslauth";      -- SASL PLAIN after STARTTLS (the app's mode: Smack debug off)
	"tls";
	"legacyauth";    -- XEP-0078 iq:auth, for the app's debug mode (Smack with SASL and TLS off)
	"disco";
	"register";      -- XEP-0077 (AccountManager.createAccount / changePassword)
	"pep";
	"offline";
	"private";
	"vcard_legacy";
	"ping";
	"posix";
	"pep_notify_contacts";  -- PEP events to caps-less Smack 3.2.1 contacts (plugins/)
	"smack3_stream_errors"; -- <stream:error> without <text/>, so Smack 3.x sees "conflict" (plugins/)
}
modules_disabled = { "s2s" }

-- Debug mode of the app has no TLS (legacy iq:auth); release mode uses STARTTLS + SASL PLAIN.
c2s_require_encryption       = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"
-- A second login of the same uid/resource kicks the old session with <conflict/> (onSameAccount).
conflict_resolve = "kick_old"
-- chat media (whole files in Base64) travel in one stanza
c2s_stanza_size_limit = 4*1024*1024

pep_notify_contacts_nodes = { "http://www.dranenix.com/user", "http://jabber.org/protocol/geoloc" }
pep_notify_contacts_send_last = true
smack3_stream_error_conditions = { "*" }

log = {
	{ levels = { min = "info" }, to = "file", filename = data .. "/prosody.log" };
}

VirtualHost "mobileloc.local"
	ssl = {
		certificate = data .. "/certs/mobileloc.local.crt";
		key         = data .. "/certs/mobileloc.local.key";
	}
