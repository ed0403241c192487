/*
 * Makes hostile mobs near players more aggressive and gives zombies and skeletons random reactions
 * when a player hits them. On enable, a repeating task scans the area around each online player.
 * It makes zombies, skeletons, spiders and creepers target that player, and by distance it adds
 * speed, fires arrows from skeletons, or sends creepers lunging at certain building blocks with a
 * short fuse. Damage handlers roll a random number on each hit to pick a reaction, spiders leave
 * cobweb where they hit a player, and arrows are removed when they hit. vJump and its helpers
 * compute the launch velocity used by the lunges and the close-range arrows.
 */
package golems;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public class Golem extends JavaPlugin implements Listener {
	public void onEnable(){
		BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
		// Runs on the main thread, starting at once and repeating every 10 ticks, so targets and
		// the 100-tick speed effects are renewed while a mob stays near a player.
		scheduler.scheduleSyncRepeatingTask(this, new Runnable(){
			public void run(){
				for(Player p : Bukkit.getOnlinePlayers()){
					// The box reaches 75 blocks each way, so a mob near two players is handled
					// once for each, and the later player in the loop is the last target set in
					// that pass.
					for(Entity e : p.getNearbyEntities(75,75,75)){
						if(e instanceof Zombie){
							// Zombie speed by distance: beyond 50 blocks amplifier 1 for 100
							// ticks, 20 to 50 amplifier 2, 0 to 19 amplifier 1 for 300 ticks; a
							// distance strictly between 19 and 20 matches no band.
							Double d = e.getLocation().distance(p.getLocation());
							if(d > 50){
								((Zombie)e).setTarget(p);
								((LivingEntity)e).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true));
							}else if(d <= 50 && d >= 20){
								((Zombie)e).setTarget(p);
								((LivingEntity)e).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2, true));
							}else if(d <= 19 && d >= 0){
								((Zombie)e).setTarget(p);
								((LivingEntity)e).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 1, true));
							}
						}else if(e instanceof Skeleton){
							Double d = e.getLocation().distance(p.getLocation());
							if(d > 50){
								((Skeleton)e).setTarget(p);
								((LivingEntity)e).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true));
							}else if(d <= 50 && d >= 20){
								((Skeleton)e).setTarget(p);
								// The arrow starts 3 blocks above the skeleton.
								Location loc = e.getLocation().add(0,3,0);
							    Location one = p.getLocation();
							    Location two = loc;
							    // Not normalized: it runs from the spawn point to the player's
							    // feet, and spawnArrow gets speed 4 and spread 0.
							    Vector vector = one.toVector().subtract(two.toVector());
							    two.getWorld().spawnArrow(two, vector, 4, 0);
							
							}else if(d <= 19 && d >= 0){
								((Skeleton)e).setTarget(p);
								Location loc = e.getLocation().add(0,3,0);
								// At close range the arrow is spawned without motion and then
								// launched by vJump to arrive 2 blocks below the player's position
								// after time 12.
								Entity arrow = loc.getWorld().spawnEntity(loc, EntityType.ARROW);
								vJump(arrow, p.getLocation().subtract(0, 2, 0), 12);
							}
						}else if(e instanceof Spider){
							Double d = e.getLocation().distance(p.getLocation());
							// Spiders get only a target, and only within 50 blocks.
							if(d < 50){
								((Spider)e).setTarget(p);
						}
						}else if(e instanceof Creeper){
							Double d = e.getLocation().distance(p.getLocation());
						
							// Creepers strictly between 10 and 50 blocks only target the player;
							// at 10 or less, or 50 or more, they scan ahead instead.
							if(d < 50 && d > 10){
								((Creeper)e).setTarget(p);
							}else{
								// look ahead of the creeper for breakable building blocks and blow up at them
								for(int i = 0; i < 11; i++){
							     // Samples 0 to 10 steps along the facing direction, and i = 0 is
							     // the creeper's own block; the vertical part is dropped so
							     // samples stay at the creeper's height.
							     Vector dir = e.getLocation().getDirection().multiply(i);
							     Vector vec = new Vector(dir.getX(), 0, dir.getZ());
							     Block b = e.getLocation().add(vec).getBlock();
							     // Each matching block launches the creeper at it and ignites it
							     // with a fuse of 11 through console entitydata commands, so
							     // several matches in one scan repeat the launch and the commands.
							     if(b.getType() == Material.GLASS || b.getType() == Material.WOOD_DOOR || b.getType() == Material.SMOOTH_BRICK || b.getType() == Material.COBBLESTONE || b.getType() == Material.BRICK || b.getType() == Material.STEP){
							    	 	vJump(e, b.getLocation(), 10);
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "entitydata "+e.getUniqueId()+" {ignited:1}");
									Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "entitydata "+e.getUniqueId()+" {Fuse:11}");
							     }
								}
							
							}
						}
					}
				}
			}
		},0L,10L);
		// Registers the @EventHandler methods of this class, including the three handlers for the
		// same damage event.
		getServer().getPluginManager().registerEvents(this, this);

	}

	@EventHandler
	public void StrongZombies(EntityDamageByEntityEvent event){
		// Only direct hits count: when an arrow is shot, the arrow is the damager, not the player.
		if(event.getEntity() instanceof Zombie && event.getDamager() instanceof Player){
			final LivingEntity e = (LivingEntity) event.getEntity();
			 Random r = new Random();
			 // rn is 0 to 99, so the bands are 0-11 (12%), 12-16 (5%), 17-30 (14%), 31-40 (10%),
			 // 41-50 (10%), 51-70 (20%) and 71-99 (29%); most bands lower the hit's damage by 6,
			 // the last by 7.
			 int rn = r.nextInt(100);
			 if(rn <= 11) {
			e.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 3, true));
			e.getWorld().playSound(e.getLocation(), Sound.ZOMBIE_PIG_ANGRY, 3, 3);
			event.setDamage(event.getDamage() - 6);
			}else if(rn > 11 && rn <= 16){
				// Eight tasks at 10-tick steps each raise the zombie one block, slow it and put
				// stone under it, building a pillar; a ninth task at 100 ticks launches it at the
				// attacker.
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
						event.setDamage(event.getDamage() - 6);
			
					}
				}, 10L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 20L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 30L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 40L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 50L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 60L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 70L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						
						e.teleport(e.getLocation().add(0,1,0));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 6, true));
						Location loc = e.getLocation().subtract(0,1,0);
						loc.getBlock().setType(Material.STONE);
						e.getWorld().playSound(e.getLocation(), Sound.DIG_STONE, 1, 1);
			
					}
				}, 80L);
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run(){
						// Aims 2 blocks above where the attacker stands when this task runs, 100
						// ticks after the hit.
						vJump(e, event.getDamager().getLocation().add(0,2,0), 10);
				
							if(event.getDamager() instanceof LivingEntity){
								((Creature)e).setTarget((LivingEntity)event.getDamager());
							e.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 40, 5, true));
						e.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 2, true));
							}
					}
				}, 100L);
			}else if(rn > 16 && rn <= 30){
				e.getWorld().playEffect(e.getLocation(), Effect.MOBSPAWNER_FLAMES, 100);
				e.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 40, 5, true));
				e.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 2, true));
				 // The attacker's facing is reversed and flattened, so the zombie lands up to one
				 // block behind the attacker, then targets them.
				 Vector dir = event.getDamager().getLocation().getDirection().multiply(-1);
			     Vector vec = new Vector(dir.getX(), 0, dir.getZ());
			     e.teleport(event.getDamager().getLocation().add(vec));
			     ((Creature)e).setTarget((LivingEntity)event.getDamager());
					event.setDamage(event.getDamage() - 6);
			}else if(rn > 30 && rn <= 40){
				// The hit is cancelled and the zombie is pushed along the attacker's flattened
				// facing, arriving after time 5.
				event.setCancelled(true);
			    Vector dir = event.getDamager().getLocation().getDirection().multiply(1);
			    Vector vec = new Vector(dir.getX(), 0, dir.getZ());
			    vJump(e, e.getLocation().add(vec), 5);
			}else if(rn > 40 && rn <= 50){
				 // f is 1, 2 or 3, each with one chance in three.
				 int f = r.nextInt(3) + 1;
				 if(f == 1){
				 e.getEquipment().setItemInHand(new ItemStack(Material.IRON_SWORD, 1));
				 // A drop chance of 0 keeps the weapon from dropping when the zombie dies.
				 e.getEquipment().setItemInHandDropChance(0);
					event.setDamage(event.getDamage() - 6);
				 }else if(f == 2){
					 e.getEquipment().setItemInHand(new ItemStack(Material.IRON_AXE, 1));
					 e.getEquipment().setItemInHandDropChance(0);
						event.setDamage(event.getDamage() - 6);
				 }else if(f == 3){
					 e.getEquipment().setItemInHand(new ItemStack(Material.DIAMOND_SPADE, 1));
					 e.getEquipment().setItemInHandDropChance(0);
						event.setDamage(event.getDamage() - 6);
					 }
			
			}else if(rn > 50 && rn <= 70){
				 Location loc = e.getLocation();
				 // The extra zombie spawns at the hit zombie's spot and gets only a red bold name.
				 Entity undead = loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
				 undead.setCustomName(""+ChatColor.RED+ChatColor.BOLD+"Summoned Undead");
					event.setDamage(event.getDamage() - 6);
			
			}else if(rn > 70 && rn <= 100){
					event.setDamage(event.getDamage() - 7);
				}
			}
			
	}	
	// Launches the entity so that it reaches loc after the given time.
	public void vJump(Entity entity, Location loc, double time) {
       // Velocity is set once, and the game's physics moves the entity from there.
       entity.setVelocity(getV(entity.getLocation(), loc, time));
	}
	/**
	 * Works on each axis from the difference between the two points; gravity 0.1 is applied only
	 * to y.
	 */
	private Vector getV(Location p1, Location p2, double t) {
        double x = p2.getX() - p1.getX();
        double y = p2.getY() - p1.getY();
        double z = p2.getZ() - p1.getZ();
       
        double gravity = 0.1;
       
        return new Vector(getVelocity(x, 0, t), getVelocity(y, gravity, t), getVelocity(z, 0, t));
	}
	/**
	 * Returns 2 * (d + a * t² / 2) / t. With t = 10 and no gravity, d = 4 gives 0.8; for y with a
	 * = 0.1, d = 0 gives 2 * 5 / 10 = 1.0.
	 */
	private double getVelocity(double d, double a, double t) {
        a *=-1d/2d;
        a *= Math.pow(t, 2);
        d -=a;
        return 2*(d/t);
	}
	@EventHandler
	public void StrongSkellys(EntityDamageByEntityEvent event){
		if(event.getEntity() instanceof Skeleton && event.getDamager() instanceof Player){
			final LivingEntity e = (LivingEntity) event.getEntity();
			 Random r = new Random();
			 int rn = r.nextInt(100);
			 // A 21% chance (rn 0 to 20) lowers the damage by 7.
			 if(rn <= 20){
					event.setDamage(event.getDamage() - 7);
				 // If the player holds a wooden or stone sword, the skeleton gets a new stack of
				 // that type only and the player's hand is set to air.
				 if(event.getDamager() instanceof Player && (((Player) event.getDamager()).getItemInHand().getType().equals(Material.WOOD_SWORD) || ((Player) event.getDamager()).getItemInHand().getType().equals(Material.STONE_SWORD))){
					 e.getEquipment().setItemInHand(new ItemStack(((Player)event.getDamager()).getItemInHand().getType()));
					 ((Player) event.getDamager()).setItemInHand(new ItemStack(Material.AIR, 1));
				 }
			 }
		}
	}
	@EventHandler
	public void noArrowLag(ProjectileHitEvent event){
		if(event.getEntity() instanceof Arrow){
			// Removes every arrow that hits something, whoever shot it, including the arrows
			// spawned by the scan task.
			event.getEntity().remove();
		}
	}
	@EventHandler
	public void SpiderWeb(EntityDamageByEntityEvent event){
		if(event.getEntity() instanceof Player && event.getDamager() instanceof Spider){
			Location loc = event.getEntity().getLocation();
			// The block at the player's feet becomes cobweb and replaces what was there.
			loc.getBlock().setType(Material.WEB);
		}
	}
}
