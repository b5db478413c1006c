-- Stands in for the product's XMPP server set-up: a configuration of Debian's prosody (0.12) for a
-- loopback-only server, domain "localhost", that the app (Smack 3.2.1) and the tests talk to.
-- Not daemonized, usable as root, no TLS (plain SASL over the unencrypted stream, which the old
-- Smack accepts), no server-to-server, no HTTP. mod_delivered (beside this file) adds the product's
-- own <Delivered> ack of each chat message.
--
-- Settings come from the environment (com.selvevik.asiamessenger.server.ProsodyServer sets them;
-- prosodyctl needs the same ones):
--   ASIAMESSENGER_XMPP_DATA  folder for accounts, rosters, offline messages, pid file and the
--                            blocklist file (default /tmp/asiamessenger-prosody)
--   ASIAMESSENGER_XMPP_PORT  client port (default 5222)
-- Start: ASIAMESSENGER_XMPP_DATA=<dir> ASIAMESSENGER_XMPP_PORT=<port> prosody -F --config stubs/prosody/prosody.cfg.lua
-- ProsodyServer instead writes <data>/prosody.cfg.lua, which includes this file and then sets
-- data_path, pidfile, c2s_ports, certificates, delivered_blocklist and plugin_paths itself, so that
-- prosodyctl --config <data>/prosody.cfg.lua needs no environment.

local data_dir = ENV_ASIAMESSENGER_XMPP_DATA or "/tmp/asiamessenger-prosody"

run_as_root = true
daemonize = false
data_path = data_dir
pidfile = data_dir .. "/prosody.pid"
-- no TLS, so no certificates; a folder that exists keeps certmanager quiet
certificates = data_dir
-- plugin_paths: this file's folder, for mod_delivered and mod_auth_delivered
plugin_paths = { CFG_CONFIGDIR }

interfaces = { "localhost" }
local_interfaces = { "localhost" }
c2s_interfaces = { "localhost" }
c2s_ports = { tonumber(ENV_ASIAMESSENGER_XMPP_PORT) or 5222 }
c2s_direct_tls_ports = {}
s2s_ports = {}
http_ports = {}
https_ports = {}

admins = {}
-- accounts are made by the backend replacement through prosodyctl, not by clients
allow_registration = false

modules_enabled = {
	"roster";       -- contact lists
	"saslauth";     -- SASL PLAIN login
	"disco";
	"presence";
	"message";
	"offline";      -- messages to offline users are stored and delivered at login
	"ping";         -- XEP-0199
	"private";
	"vcard";
	"version";
	"uptime";
	"time";
	"lastactivity";
	"posix";        -- pid file, run_as_root
	"delivered";    -- the product's <Delivered> ack (mod_delivered.lua beside this file)
}
modules_disabled = { "s2s", "tls", "admin_socket", "http" }

-- old Smack: no encryption required, plain auth over the unencrypted stream
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- the app logs in as "<id>@<domain>"; mod_auth_delivered accepts that form besides "<id>"
authentication = "delivered"
storage = "internal"

-- receipts (<request>/<received>, <read>) and chat states travel inside ordinary chat messages

log = {
	{ levels = { min = "info" }, to = "console" };
}

-- the file with the block list the backend replacement writes (see mod_delivered.lua)
delivered_blocklist = data_dir .. "/blocklist.txt"

VirtualHost "localhost"
