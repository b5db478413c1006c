-- Stands in for the product XMPP server's account check: prosody's internal_plain accounts (the
-- same store prosodyctl register/passwd/deluser write), whose SASL PLAIN login also accepts the
-- authentication id "<user>@<this host>", the form the app's Smack 3.2.1 login sends
-- (Messages_service: login(idUser + "@" + xmppDomain, xmppPass)).

local usermanager = require "core.usermanager";
local new_sasl = require "util.sasl".new;
local saslprep = require "util.encodings".stringprep.saslprep;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local secure_equals = require "util.hashes".equals;

local host = module.host;
local accounts = module:open_store("accounts");

local provider = {};

function provider.test_password(username, password)
	local credentials = accounts:get(username) or {};
	password = saslprep(password);
	if password and secure_equals(password, saslprep(credentials.password)) then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.get_password(username)
	return (accounts:get(username) or {}).password;
end

function provider.set_password(username, password)
	password = saslprep(password);
	if not password then
		return nil, "Password fails SASLprep.";
	end
	local account = accounts:get(username);
	if account then
		account.password = password;
		return accounts:set(username, account);
	end
	return nil, "Account not available.";
end

function provider.user_exists(username)
	if not accounts:get(username) then
		return nil, "Auth failed. Invalid username";
	end
	return true;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	password = saslprep(password);
	if not password then
		return nil, "Password fails SASLprep.";
	end
	return accounts:set(username, {password = password});
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

-- "<user>@<host>" → nodeprep("<user>"); anything else as prosody's own nodeprep
local function login_nodeprep(name)
	local node, domain = name:match("^(.*)@([^@]*)$");
	if node and domain:lower() == host then
		name = node;
	end
	return nodeprep(name);
end

function provider.get_sasl_handler()
	return new_sasl(host, {
		nodeprep = login_nodeprep;
		plain = function(_, username, realm)
			local password = usermanager.get_password(username, realm);
			if not password then
				return "", nil;
			end
			return password, true;
		end;
	});
end

module:provides("auth", provider);
