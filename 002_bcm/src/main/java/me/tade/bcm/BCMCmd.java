/*
 * Handles the /bcm proxy command. It lets a permitted sender reload the plugin config, flip
 * boolean switches under "allows.", and add or remove entries in the "ips." and "countries."
 * string lists. execute checks the permission first, then dispatches on args[0] and args[1]. Each
 * list edit reads a copy with getStringList, changes it, and writes it back through the shared
 * pl.config before calling pl.saveConfig. All state lives in that Main instance's config, so every
 * branch works on the same in-memory tree.
 */
package me.tade.bcm;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BCMCmd extends Command {

	/**
	 * Plugin instance supplying config, reloadConfig, saveConfig and getProxy to every branch of
	 * execute; assigned once in the constructor.
	 */
	public Main pl;
	
	public BCMCmd(Main pl) {
		// Registers the label "bcm" without a permission argument, so the hasPermission test in
		// execute is the only access check.
		super("bcm");
		this.pl = pl;
	}
	
	/**
	 * The String overload of CommandSender.sendMessage is deprecated in the BungeeCord API, and
	 * every reply here uses it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		// Refusal returns before any argument is read, so unpermitted senders can never change or
		// reload the config.
		if(!sender.hasPermission("bcm.cmds.allow")) {
			sender.sendMessage("§cYou dont have permission to perform this command");
			return;
		}
		// With zero arguments the config is reloaded from disk and then saved. The length check at
		// the next block skips everything else. A single argument matches neither block, so
		// nothing happens and no reply is sent.
		if(args.length < 1) {
			sender.sendMessage("§cReloading config file");
			pl.reloadConfig();
			sender.sendMessage("§aConfig file reloaded");
			pl.saveConfig();
		}
		// All subcommands sit inside this block, so reading args[1] below cannot go out of range;
		// args[2] is not guaranteed, which is why some branches test for three arguments.
		if(args.length >= 2)
		{
		if(args[0].equalsIgnoreCase("ips")) {
			String type = args[1].toLowerCase();
			if(type.equalsIgnoreCase("whitelisted")) {
				// Toggle pattern: the stored boolean is inverted and saved. For example, true
				// becomes false and replies "disallowed"; otherwise it is set to true.
				if(pl.config.getBoolean("allows.ips.whitelisted")) {
					pl.config.set("allows.ips.whitelisted", false);
					sender.sendMessage("§aYou disallowed whitelisted ips");
				} else {
					pl.config.set("allows.ips.whitelisted", true);
					sender.sendMessage("§aYou allowed whitelisted ips");
				}
				pl.saveConfig();
			}
			if(type.equalsIgnoreCase("blocked")) {
				if(pl.config.getBoolean("allows.ips.blocked")) {
					pl.config.set("allows.ips.blocked", false);
					sender.sendMessage("§aYou disallowed blocked ips");
				} else {
					pl.config.set("allows.ips.blocked", true);
					sender.sendMessage("§aYou allowed blocked ips");
				}
				pl.saveConfig();
			}
			// Only "whitelisted", "blocked" and "proxy" are recognised for ips; any other second
			// word matches no branch and sends no reply.
			if(type.equalsIgnoreCase("proxy")) {
				if(pl.config.getBoolean("allows.proxy")) {
					pl.config.set("allows.proxy", false);
					sender.sendMessage("§aYou disallowed proxy");
				} else {
					pl.config.set("allows.proxy", true);
					sender.sendMessage("§aYou allowed proxy");
				}
				pl.saveConfig();
			}
		}
		// Countries support only the whitelisted and blocked switches; there is no proxy switch
		// here.
		if(args[0].equalsIgnoreCase("countries")) {
			String type = args[1].toLowerCase();
			if(type.equalsIgnoreCase("whitelisted")) {
				if(pl.config.getBoolean("allows.countries.whitelisted")) {
					pl.config.set("allows.countries.whitelisted", false);
					sender.sendMessage("§aYou disallowed whitelisted countries");
				} else {
					pl.config.set("allows.countries.whitelisted", true);
					sender.sendMessage("§aYou allowed whitelisted countries");
				}
				pl.saveConfig();
			}
			if(type.equalsIgnoreCase("blocked")) {
				if(pl.config.getBoolean("allows.countries.blocked")) {
					pl.config.set("allows.countries.blocked", false);
					sender.sendMessage("§aYou disallowed blocked countries");
				} else {
					pl.config.set("allows.countries.blocked", true);
					sender.sendMessage("§aYou allowed blocked countries");
				}
				pl.saveConfig();
			}
		}
		// Additions do not check for duplicates, so adding the same IP twice stores it twice, and
		// one removeip call then removes only the first copy.
		if(args[0].equalsIgnoreCase("addip")) {
			if(args.length < 3) { sender.sendMessage("§cUsage: /bcm addip whitelisted|blocked <ip>"); return; }
			String type = args[1].toLowerCase();
			// Lowercased here and in removeip, so IPv6 text entered in mixed case still matches on
			// removal.
			String ip = args[2].toLowerCase();
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("ips." + type);
				list.add(ip);
				// The key is cleared and saved before the new list is set and saved, so each
				// addition writes the file twice.
				pl.config.set("ips." + type, null);
				pl.saveConfig();
				pl.config.set("ips." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aIP: " + ip + " was added");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("ips." + type);
				list.add(ip);
				pl.config.set("ips." + type, null);
				pl.saveConfig();
				pl.config.set("ips." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aIP: " + ip + " was added");
			}
			// Runs after both type checks, so even an unrecognised type triggers a save.
			pl.saveConfig();
		}
		if(args[0].equalsIgnoreCase("adduserip")) {
			if(args.length < 3) { sender.sendMessage("§cUsage: /bcm adduserip whitelisted|blocked <player>"); return; }
			String type = args[1].toLowerCase();
			String user = args[2].toLowerCase();
			ProxiedPlayer p = pl.getProxy().getPlayer(user);
			if(p == null) {
				sender.sendMessage("§cPlayer: " + user + " is offline or nickname is bad, try again");
				return;
			}
			String ip = p.getAddress().getAddress().toString().replace("/", "");
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("ips." + type);
				list.add(ip);
				pl.config.set("ips." + type, null);
				pl.saveConfig();
				pl.config.set("ips." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aIP: " + ip + " from user: " + user + " was added");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("ips." + type);
				list.add(ip);
				pl.config.set("ips." + type, null);
				pl.saveConfig();
				pl.config.set("ips." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aIP: " + ip + " from user: " + user + " was added");
			}
			pl.saveConfig();
		}
		if(args[0].equalsIgnoreCase("addcountry")) {
			// No three-argument check here. With exactly two arguments the loop never runs, and an
			// empty country name is added to the list.
			String type = args[1].toLowerCase();
			// remaining arguments are joined with one space
			String country = "";
			for(int i = 2; i < args.length; i++) {
				// Example: "addcountry blocked United States" gives i=2 "United", then i=3 adds "
				// States", producing "United States".
				country = country + (i > 2 ? " " : "") + args[i];
			}
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("countries." + type);
				list.add(country);
				pl.config.set("countries." + type, null);
				pl.saveConfig();
				pl.config.set("countries." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aCountry: " + country + " was added");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("countries." + type);
				list.add(country);
				pl.config.set("countries." + type, null);
				pl.saveConfig();
				pl.config.set("countries." + type, list);
				pl.saveConfig();
				sender.sendMessage("§aCountry: " + country + " was added");
			}
			pl.saveConfig();
		}
		if(args[0].equalsIgnoreCase("removeip")) {
			if(args.length < 3) { sender.sendMessage("§cUsage: /bcm removeip whitelisted|blocked <ip>"); return; }
			String type = args[1].toLowerCase();
			String ip = args[2].toLowerCase();
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("ips." + type);
				// contains and remove use String equality. A successful removal returns at once,
				// skipping the trailing save; a miss replies and falls through to it.
				if(list.contains(ip)) {
					list.remove(ip);
					sender.sendMessage("§aIP: " + ip + " was removed");
					pl.config.set("ips." + type, null);
					pl.saveConfig();
					pl.config.set("ips." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cIP: " + ip + " is not in config");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("ips." + type);
				if(list.contains(ip)) {
					list.remove(ip);
					sender.sendMessage("§aIP: " + ip + " was removed");
					pl.config.set("ips." + type, null);
					pl.saveConfig();
					pl.config.set("ips." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cIP: " + ip + " is not in config");
			}
			// Reached only when no entry was removed, including when the type matched neither
			// list.
			pl.saveConfig();
		}
		if(args[0].equalsIgnoreCase("removeuserip")) {
			if(args.length < 3) { sender.sendMessage("§cUsage: /bcm removeuserip whitelisted|blocked <player>"); return; }
			String type = args[1].toLowerCase();
			String user = args[2].toLowerCase();
			// The player must be online. Only their current connection address is used, so an
			// entry stored from an earlier address will not be found.
			ProxiedPlayer p = pl.getProxy().getPlayer(user);
			if(p == null) {
				sender.sendMessage("§cPlayer: " + user + " is offline or nickname is bad, try again");
				return;
			}
			String ip = p.getAddress().getAddress().toString().replace("/", "");
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("ips." + type);
				if(list.contains(ip)) {
					list.remove(ip);
					sender.sendMessage("§aIP: " + ip + " from user: " + user + " was removed");
					pl.config.set("ips." + type, null);
					pl.saveConfig();
					pl.config.set("ips." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cIP: " + ip + " from user: " + user + " is not in config");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("ips." + type);
				if(list.contains(ip)) {
					list.remove(ip);
					sender.sendMessage("§aIP: " + ip + " from user: " + user + " was removed");
					pl.config.set("ips." + type, null);
					pl.saveConfig();
					pl.config.set("ips." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cIP: " + ip + " from user: " + user + " is not in config");
			}
			pl.saveConfig();
		}
		if(args[0].equalsIgnoreCase("removecountry")) {
			// Same missing length check as addcountry. Two arguments search for an empty name,
			// which matches only if one was previously added that way.
			String type = args[1].toLowerCase();
			String country = "";
			// Arguments must be joined the same way as in addcountry or contains() will miss, e.g.
			// "United States" stays "United States". Country names are not lowercased, so
			// matching is case-sensitive.
			for(int i = 2; i < args.length; i++) {
				country = country + (i > 2 ? " " : "") + args[i];
			}
			if(type.equalsIgnoreCase("whitelisted")) {
				List<String> list = pl.config.getStringList("countries." + type);
				// A successful removal saves and returns, so the save after both type checks runs
				// only on a miss or an unrecognised type.
				if(list.contains(country)) {
					list.remove(country);
					sender.sendMessage("§aCountry: " + country + " was removed");
					pl.config.set("countries." + type, null);
					pl.saveConfig();
					pl.config.set("countries." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cCountry: " + country + " is not in config");
			}
			if(type.equalsIgnoreCase("blocked")) {
				List<String> list = pl.config.getStringList("countries." + type);
				if(list.contains(country)) {
					list.remove(country);
					sender.sendMessage("§aCountry: " + country + " was removed");
					pl.config.set("countries." + type, null);
					pl.saveConfig();
					pl.config.set("countries." + type, list);
					pl.saveConfig();
					return;
				}
				sender.sendMessage("§cCountry: " + country + " is not in config");
			}
			pl.saveConfig();
		}
		}
	}
}
