/*
 * Handles the /bcm proxy command. A holder of bcm.cmds.allow can use it to reload the config,
 * switch the IP, country and proxy filters on or off, and add or remove entries in the whitelisted
 * and blocked IP and country lists. Every change is made on pl.config and written with
 * pl.saveConfig, and PlayerJoin reads those same keys on each login. The first argument picks the
 * action, the second picks the list, and later arguments hold the IP or country name. Unknown
 * words fall through every branch and no reply is sent.
 */
package me.tade.bcm;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class BCMCmd extends Command {
	
	/**
	 * Plugin instance whose config every branch reads and writes.
	 */
	public Main pl;
	
	public BCMCmd(Main pl) {
		// Registers the command as bcm; the permission is checked inside execute, so a denied
		// sender gets the explicit message below.
		super("bcm");
		this.pl = pl;
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(!sender.hasPermission("bcm.cmds.allow")) {
			sender.sendMessage("§cYou dont have permission to perform this command");
			return;
		}
		//reload
		if(args.length < 1) {
			// No arguments means reload; a single argument matches neither this branch nor the one
			// below, so it does nothing.
			sender.sendMessage("§cReloading config file");
			pl.reloadConfig();
			sender.sendMessage("§aConfig file reloaded");
			pl.saveConfig();
		}
		//allow
		//ips and countries
		if(args.length >= 2) {
			// Each toggle flips the stored boolean: a true value becomes false and anything read
			// as false becomes true. Proxy sits under the ips word, so the command is /bcm ips
			// proxy, and it flips allows.proxy, which PlayerJoin uses to let proxy and
			// unknown-country players in.
			if(args[0].equalsIgnoreCase("ips")) {
				//whitelisted ips
				String u = args[1].toLowerCase();
				if(u.equalsIgnoreCase("whitelisted")) {
					if(pl.config.getBoolean("allows.ips."+u)) {
						pl.config.set("allows.ips.whitelisted", false);
						sender.sendMessage("§aYou disallowed whitelisted ips");
					}else {
						pl.config.set("allows.ips.whitelisted", true);
						sender.sendMessage("§aYou allowed whitelisted ips");
					}
					pl.saveConfig();
				}
				//blocked ips
				if(u.equalsIgnoreCase("blocked")) {
					if(pl.config.getBoolean("allows.ips."+u)) {
						pl.config.set("allows.ips.blocked", false);
						sender.sendMessage("§aYou disallowed blocked ips");
					}else {
						pl.config.set("allows.ips.blocked", true);
						sender.sendMessage("§aYou allowed blocked ips");
					}
					pl.saveConfig();
				}
				//proxy
				if(u.equalsIgnoreCase("proxy")) {
					if(pl.config.getBoolean("allows.proxy")) {
						pl.config.set("allows.proxy", false);
						sender.sendMessage("§aYou disallowed proxy");
					}else {
						pl.config.set("allows.proxy", true);
						sender.sendMessage("§aYou allowed proxy");
					}
					pl.saveConfig();
				}
			}
			// Same toggle pattern for the country filters; there is no proxy option here.
			if(args[0].equalsIgnoreCase("countries")) {
				//whitelisted countries
				String u = args[1].toLowerCase();
				if(u.equalsIgnoreCase("whitelisted")) {
					if(pl.config.getBoolean("allows.countries."+u)) {
						pl.config.set("allows.countries.whitelisted", false);
						sender.sendMessage("§aYou disallowed whitelisted countries");
					}else {
						pl.config.set("allows.countries.whitelisted", true);
						sender.sendMessage("§aYou allowed whitelisted countries");
					}
					pl.saveConfig();
				}
				//blocked countries
				if(u.equalsIgnoreCase("blocked")) {
					if(pl.config.getBoolean("allows.countries."+u)) {
						pl.config.set("allows.countries.blocked", false);
						sender.sendMessage("§aYou disallowed blocked countries");
					}else {
						pl.config.set("allows.countries.blocked", true);
						sender.sendMessage("§aYou allowed blocked countries");
					}
					pl.saveConfig();
				}
			}
			//add
			//ips and countries
			if(args[0].equalsIgnoreCase("addip")) {
				// A third argument is required for the IP, since args[2] is read next.
				if(args.length < 3) { sender.sendMessage("§cUsage: /bcm addip whitelisted|blocked <ip>"); return; }
				//whitelisted ips
				String u = args[1].toLowerCase();
				// The IP is lowercased and later compared verbatim with the joining player's
				// address string, so entries must be in that form, with no leading slash.
				String ip = args[2].toLowerCase();
				if(u.equalsIgnoreCase("whitelisted")) {
					// The list is read, appended to and written back under the same key;
					// duplicates are not checked, so adding an IP twice stores it twice.
					List<String> list = pl.config.getStringList("ips."+u);
					list.add(ip);
					// The key is cleared and saved before the new list is set and saved again, so
					// the file is written twice per add.
					pl.config.set("ips."+u, null);
					pl.saveConfig();
					pl.config.set("ips."+u, list);
					pl.saveConfig();
					sender.sendMessage("§aIP: " + ip + " was added");
				}
				//blocked ips
				if(u.equalsIgnoreCase("blocked")) {
					List<String> list = pl.config.getStringList("ips."+u);
					list.add(ip);
					pl.config.set("ips."+u, null);
					pl.saveConfig();
					pl.config.set("ips."+u, list);
					pl.saveConfig();
					sender.sendMessage("§aIP: " + ip + " was added");
				}
				// This save also runs when the second argument is neither whitelisted nor blocked,
				// in which case nothing else changes and no message is sent.
				pl.saveConfig();
			}
			// There is no length check here: with only two arguments the loop never runs and an
			// empty name is added.
			if(args[0].equalsIgnoreCase("addcountry")) {
				//whitelisted countries
				String u = args[1].toLowerCase();
				String country = "";
				// The remaining arguments are joined with one space, so "United States" typed
				// as two words is stored as "United States", the name GeoIP gives.
				for(int i=2; i<args.length; i++) {
					country = country + (i > 2 ? " " : "") + args[i];
				}
				if(u.equalsIgnoreCase("whitelisted")) {
					List<String> list = pl.config.getStringList("countries."+u);
					list.add(country);
					pl.config.set("countries."+u, null);
					pl.saveConfig();
					pl.config.set("countries."+u, list);
					pl.saveConfig();
					sender.sendMessage("§aCountry: " + country + " was added");
				}
				//blocked countries
				if(u.equalsIgnoreCase("blocked")) {
					List<String> list = pl.config.getStringList("countries."+u);
					list.add(country);
					pl.config.set("countries."+u, null);
					pl.saveConfig();
					pl.config.set("countries."+u, list);
					pl.saveConfig();
					sender.sendMessage("§aCountry: " + country + " was added");
				}
				pl.saveConfig();
			}
			//remove
			//ips and countries
			if(args[0].equalsIgnoreCase("removeip")) {
				// As with addip, args[2] must exist before it is read.
				if(args.length < 3) { sender.sendMessage("§cUsage: /bcm removeip whitelisted|blocked <ip>"); return; }
				//whitelisted ips
				String u = args[1].toLowerCase();
				String ip = args[2].toLowerCase();
				if(u.equalsIgnoreCase("whitelisted")) {
					List<String> list = pl.config.getStringList("ips."+u);
					// Matching uses String equality after lowercasing; List.remove(Object) drops
					// only the first occurrence, so a duplicated entry stays once.
					if(list.contains(ip)) {
						list.remove(ip);
						sender.sendMessage("§aIP: " + ip + " was removed");
						pl.config.set("ips."+u, null);
						pl.saveConfig();
						pl.config.set("ips."+u, list);
						pl.saveConfig();
						// Returning skips the trailing save, since the list was already written.
						return;
					}else {
						// When the IP is absent nothing is changed, though the trailing save still
						// runs.
						sender.sendMessage("§cIP: " + ip + " is not in config");
					}
				}
				//blocked ips
				if(u.equalsIgnoreCase("blocked")) {
					List<String> list = pl.config.getStringList("ips."+u);
					if(list.contains(ip)) {
						list.remove(ip);
						sender.sendMessage("§aIP: " + ip + " was removed");
						pl.config.set("ips."+u, null);
						pl.saveConfig();
						pl.config.set("ips."+u, list);
						pl.saveConfig();
						return;
					}else {
						sender.sendMessage("§cIP: " + ip + " is not in config");
					}
				}
				pl.saveConfig();
			}
			if(args[0].equalsIgnoreCase("removecountry")) {
				//whitelisted countries
				String u = args[1].toLowerCase();
				String country = "";
				// This joins the arguments the same way as addcountry, so removal matches the
				// names that addcountry stored.
				for(int i=2; i<args.length; i++) {
					country = country + (i > 2 ? " " : "") + args[i];
				}
				if(u.equalsIgnoreCase("whitelisted")) {
					List<String> list = pl.config.getStringList("countries."+u);
					// The match is case-sensitive, so "united states" does not remove a stored
					// "United States".
					if(list.contains(country)) {
						list.remove(country);
						sender.sendMessage("§aCountry: " + country + " was removed");
						pl.config.set("countries."+u, null);
						pl.saveConfig();
						pl.config.set("countries."+u, list);
						pl.saveConfig();
						return;
					}else {
						sender.sendMessage("§cCountry: " + country + " is not in config");
					}
				}
				//blocked countries
				if(u.equalsIgnoreCase("blocked")) {
					List<String> list = pl.config.getStringList("countries."+u);
					if(list.contains(country)) {
						list.remove(country);
						sender.sendMessage("§aCountry: " + country + " was removed");
						pl.config.set("countries."+u, null);
						pl.saveConfig();
						pl.config.set("countries."+u, list);
						pl.saveConfig();
						return;
					}else {
						sender.sendMessage("§cCountry: " + country + " is not in config");
					}
				}
				pl.saveConfig();
			}
		}
	}
	
}
