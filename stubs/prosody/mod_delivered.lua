-- Stands in for the product XMPP server's own delivery ack, which no prosody module supplies.
-- For each chat message with a body and an id that a local user sends, the server answers the
-- sender (the session that sent it) with
--   <iq type="result" id="<message id>" from="<recipient bare JID>" to="<sender full JID>">
--     <Delivered xmlns="urn:xmpp:messageextension/deliveredtoserver">
--       <ClientStatus>delivered|blocked|notfound</ClientStatus>
--     </Delivered>
--   </iq>
-- (the app parses it with ProviderRegistrar.DeliveredIQProvider into a DeliveredIQ and handles it in
-- DeliveredIqListener; "chatoff" and "servermodified:<id>" are not produced here).
--   notfound  the recipient's account does not exist (or its domain is not served here);
--   blocked   the recipient has blocked the sender;
--   delivered otherwise (the message is then routed as usual: online, or stored by mod_offline).
-- Chat messages to a missing or blocking recipient (also body-less ones: chat states, receipts)
-- are not routed.
--
-- Blocking is known from the REST backend replacement through a file it writes (option
-- delivered_blocklist, default <data_path>/blocklist.txt): one block per line,
--   <blocker user id> <blocked user id>
-- (user parts of the JIDs, separated by white space; empty lines and lines starting with # are
-- skipped). The file is read afresh for each message; write it whole (e.g. to a temporary file
-- then rename). A missing file means nobody is blocked.

local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local jid_prep = require "util.jid".prep;
local usermanager = require "core.usermanager";

local xmlns_delivered = "urn:xmpp:messageextension/deliveredtoserver";
local blocklist_path = module:get_option_path("delivered_blocklist", "blocklist.txt", "data");

-- true when the file holds the line "<blocker> <blocked>"
local function is_blocked(blocker, blocked)
	local file = io.open(blocklist_path, "r");
	if not file then
		return false;
	end
	local found = false;
	for line in file:lines() do
		local a, b = line:match("^%s*([^%s#]%S*)%s+(%S+)");
		if a == blocker and b == blocked then
			found = true;
			break;
		end
	end
	file:close();
	return found;
end

local function status_for(from_node, to)
	local to_node, to_host = jid_split(to);
	if not to_node or not prosody.hosts[to_host] or not usermanager.user_exists(to_node, to_host) then
		return "notfound";
	end
	if is_blocked(to_node, from_node) then
		return "blocked";
	end
	return "delivered";
end

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "chat" or origin.type ~= "c2s" or not origin.username then
		return;
	end
	local to = jid_prep(stanza.attr.to);
	if not to then
		return;
	end
	local status = status_for(origin.username, to);
	local id = stanza.attr.id;
	if id and id ~= "" and stanza:get_child("body") then
		origin.send(st.iq({ type = "result", id = id, from = jid_bare(to), to = origin.full_jid })
			:tag("Delivered", { xmlns = xmlns_delivered })
				:text_tag("ClientStatus", status));
	end
	if status ~= "delivered" then
		module:log("info", "%s from %s to %s not routed: %s", id or "message", origin.username, to, status);
		return true;
	end
end

module:hook("pre-message/bare", on_message, 10);
module:hook("pre-message/full", on_message, 10);
