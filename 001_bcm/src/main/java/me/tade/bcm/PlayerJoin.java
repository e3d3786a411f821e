package me.tade.bcm;

import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerJoin implements Listener {
	
	private Main pl;
	
	public PlayerJoin(Main main) {
		this.pl = main;
	}
	
	@EventHandler
	public void onJoin(PostLoginEvent e) {
		ProxiedPlayer p = e.getPlayer();
		String ip = p.getAddress().getAddress().toString().replace("/", "");
		//getting country
		String c = null;
		try {
			// The GeoIP database is opened and closed again on every join.
			LookupService ls = new LookupService(pl.getDataFolder() + File.separator + "GeoIP.dat", LookupService.GEOIP_STANDARD);
			c = ls.getCountry(ip).getName();
			ls.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//messages
		for(ProxiedPlayer pa : pl.getProxy().getPlayers()) {
			// Each message goes to every holder of its permission whether or not the player is
			// kicked. The announcements come before the bypass check, so bypassing players are
			// still announced.
			if(pa.hasPermission("bcm.message.join")) {
				pa.sendMessage(pl.config.getString("messages.join").replace("%player%", p.getName()).replace("%country%", c).replace("%ip%", ip).replace("&", "§"));
			}
			if(pa.hasPermission("bcm.message.blocked")) {
				pa.sendMessage(pl.config.getString("messages.blocked").replace("%player%", p.getName()).replace("%country%", c).replace("%ip%", ip).replace("&", "§"));
			}
			if(pa.hasPermission("bcm.message.usingproxy")) {
				pa.sendMessage(pl.config.getString("messages.usingproxy").replace("%player%", p.getName()).replace("%country%", c).replace("%ip%", ip).replace("&", "§"));
			}
		}
		//ending if player has permission to bypass all
		if(p.hasPermission("bcm.bypass.all")) { return; }
		
		//anti
		//blocked ips
		if(pl.config.getBoolean("allows.ips.blocked") == true) {
			// Checks run in order: blocked IPs, IP whitelist, blocked countries, country
			// whitelist, then proxy. The first match disconnects the player and stops.
			if(pl.config.getStringList("ips.blocked").contains(ip)) { p.disconnect(pl.config.getString("messages.kick.hasblockedip")); return; }
		}
		//whitelisted ips
		if(pl.config.getBoolean("allows.ips.whitelisted") == true) {
			if(!(pl.config.getStringList("ips.whitelisted").contains(ip))) { p.disconnect(pl.config.getString("messages.kick.hasblockedip")); return; }
		}
			
		//blocked countries
		if(pl.config.getBoolean("allows.countries.blocked") == true) {
			if(pl.config.getStringList("countries.blocked").contains(c)) { p.disconnect(pl.config.getString("messages.kick.hasblockedcountryip")); return; }
		}
		//whitelisted countries
		if(pl.config.getBoolean("allows.countries.whitelisted") == true) {
			if(!(pl.config.getStringList("countries.whitelisted").contains(c))) { p.disconnect(pl.config.getString("messages.kick.hasblockedcountryip")); return; }
		}
			
		//proxy
		if(pl.config.getBoolean("allows.proxy") == false) {
			if(c.contains("Proxy") || c.contains("N/A")) { p.disconnect(pl.config.getString("messages.kick.usingproxy")); return; }
		}
	}
	
}
