/*
 * On each login this looks up the player's country in the GeoIP.dat file in the plugin's data
 * folder and announces the join. It disconnects the player if the IP, country or proxy rules in
 * pl.config reject them. BCMCmd edits those same keys, so its changes apply from the next login.
 */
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
		// InetAddress.toString gives "host/address", or "/address" when no host is known; removing
		// "/" leaves the plain address the IP lists must hold.
		String ip = p.getAddress().getAddress().toString().replace("/", "");
		//getting country, "N/A" (unknown) when GeoIP.dat cannot be read
		String country = "N/A";
		try {
			// The database is opened and closed on every login; if opening or lookup throws
			// IOException, country stays N/A.
			LookupService ls = new LookupService(pl.getDataFolder() + File.separator + "GeoIP.dat", LookupService.GEOIP_STANDARD);
			country = ls.getCountry(ip).getName();
			ls.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//messages
		// The join message goes to every holder of its permission, bypassing players included.
		// The blocked and usingproxy messages are announced when the player is kicked.
		announce(p, country, ip, "join");
		//ending if player has permission to bypass all
		if(p.hasPermission("bcm.bypass.all")) { return; }
		
		//anti
		//blocked ips
		if(pl.config.getBoolean("allows.ips.blocked") == true) {
			// The first rule that matches kicks and returns, in the order blocked IP, whitelisted
			// IP, blocked country, whitelisted country, proxy.
			if(pl.config.getStringList("ips.blocked").contains(ip)) { announce(p, country, ip, "blocked"); p.disconnect(pl.config.getString("messages.kick.hasblockedip")); return; }
		}
		//whitelisted ips
		if(pl.config.getBoolean("allows.ips.whitelisted") == true) {
			// With the IP whitelist on, an empty list kicks every player without bcm.bypass.all,
			// and the kick reuses the blocked-IP message.
			if(!(pl.config.getStringList("ips.whitelisted").contains(ip))) { announce(p, country, ip, "blocked"); p.disconnect(pl.config.getString("messages.kick.hasblockedip")); return; }
		}
			
		//blocked countries
		if(pl.config.getBoolean("allows.countries.blocked") == true) {
			if(pl.config.getStringList("countries.blocked").contains(country)) { announce(p, country, ip, "blocked"); p.disconnect(pl.config.getString("messages.kick.hasblockedcountryip")); return; }
		}
		//whitelisted countries
		if(pl.config.getBoolean("allows.countries.whitelisted") == true) {
			if(!(pl.config.getStringList("countries.whitelisted").contains(country))) { announce(p, country, ip, "blocked"); p.disconnect(pl.config.getString("messages.kick.hasblockedcountryip")); return; }
		}
			
		//proxy
		if(pl.config.getBoolean("allows.proxy") == false) {
			// A name containing "Proxy" or the N/A fallback both kick, so an unreadable GeoIP.dat
			// turns away every non-bypassing player while proxy is disallowed.
			if(country.contains("Proxy") || country.contains("N/A")) { announce(p, country, ip, "usingproxy"); p.disconnect(pl.config.getString("messages.kick.usingproxy")); return; }
		}
	}
	
	/**
	 * Sends messages.<message> to each online holder of bcm.message.<message>, filling %player%,
	 * %country% and %ip%; & becomes § after substitution, so an & inside a filled value is
	 * converted too.
	 */
	private void announce(ProxiedPlayer p, String country, String ip, String message) {
		for(ProxiedPlayer pa : pl.getProxy().getPlayers()) {
			if(pa.hasPermission("bcm.message." + message)) {
				pa.sendMessage(pl.config.getString("messages." + message).replace("%player%", p.getName()).replace("%country%", country).replace("%ip%", ip).replace("&", "§"));
			}
		}
	}
	
}
