/*
 * Drives the Golem plug-in through its enable step, its repeating hunt task and its event
 * handlers, with the server, scheduler, worlds and entities all stood in by doubles. Before each
 * test a fresh plug-in manager is built and the plug-in mock runs its real onEnable. The Runnable
 * that onEnable hands to the scheduler is kept, so a test can run one hunt pass by hand. Hunt
 * tests place mobs at set distances from a player at the origin and verify targets, potion
 * effects, arrows and console commands. Hit tests fire damage events and compare the one-line
 * trace built by result with the expected reactions, repeating random hits hundreds of times.
 */
package golems;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.*;
import java.util.logging.Logger;
import java.util.stream.*;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.*;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.*;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.*;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.Invocation;

// Mockito doubles stand for the server, its world, players and mobs; the events go through Bukkit's own plug-in manager.
class GolemTest {
	/**
	 * Static because Bukkit holds one server for the whole JVM and setServer refuses a second one,
	 * so it is set once here and only its stubs are reset per test.
	 */
	static final Server server = mock(Server.class);
	/**
	 * Short names that name() prints for potion types, so an expected trace reads like 'SPEED 2
	 * 60'; a type missing from this map prints as null.
	 */
	static final Map<PotionEffectType, String> POTIONS = Map.of(PotionEffectType.SPEED, "SPEED",
			PotionEffectType.SLOW, "SLOW", PotionEffectType.DAMAGE_RESISTANCE, "RESISTANCE");
	static {
		when(server.getLogger()).thenReturn(Logger.getLogger("Golem"));
		Bukkit.setServer(server);
	}
	final BukkitScheduler scheduler = mock(BukkitScheduler.class);
	final World world = mock(World.class);
	final Block block = mock(Block.class);
	SimplePluginManager manager;
	Golem golem;
	Runnable hunt;

	@BeforeEach
	void enable() throws Exception {
		// reset drops every server stub from earlier tests, so the stubs needed here are set again
		// below; HandlerList is static, so the last test's listeners must be cleared too.
		reset(server);
		HandlerList.unregisterAll();
		manager = new SimplePluginManager(server, null);
		when(server.getPluginManager()).thenReturn(manager);
		when(server.getScheduler()).thenReturn(scheduler);
		when(world.getBlockAt(any(Location.class))).thenReturn(block);
		// A partial mock: real Golem code runs, but the getters a plug-in loader would normally
		// fill in are stubbed. isEnabled must be true because the manager will not register
		// listeners for a disabled plug-in.
		golem = mock(Golem.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
		doReturn(server).when(golem).getServer();
		doReturn(true).when(golem).isEnabled();
		doReturn(new JavaPluginLoader(server)).when(golem).getPluginLoader();
		doReturn(new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"))).when(golem).getDescription();
		// onEnable registers the listeners and schedules the hunt; the captor keeps that Runnable,
		// and the verify fails if it was scheduled more than once.
		golem.onEnable();
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		verify(scheduler).scheduleSyncRepeatingTask(eq(golem), task.capture(), anyLong(), anyLong());
		hunt = task.getValue();
	}

	/**
	 * getLocation hands out a fresh clone on each call, so code that moves a returned Location
	 * cannot shift the entity's stored place at (x, y, 0).
	 */
	static <T extends Entity> T at(Class<T> type, World world, double x, double y) {
		T entity = mock(type);
		Location place = new Location(world, x, y, 0);
		when(entity.getLocation()).thenAnswer(i -> place.clone());
		when(entity.getWorld()).thenReturn(world);
		return entity;
	}

	/**
	 * The player stands at (0, 64, 0); a getNearbyEntities call with any other radius gets
	 * Mockito's empty list, not the mobs.
	 */
	Player hunt(Entity... mobs) {
		Player player = at(Player.class, world, 0, 64);
		when(player.getNearbyEntities(75, 75, 75)).thenReturn(List.of(mobs));
		doAnswer(i -> List.of(player)).when(server).getOnlinePlayers(); // the Collection form that Golem calls
		hunt.run();
		return player;
	}

	/**
	 * Listeners run at once inside callEvent, so the returned event already shows any cancel or
	 * changed damage from the 10.0 starting value.
	 */
	EntityDamageByEntityEvent hit(Entity damager, Entity victim) {
		EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, DamageCause.ENTITY_ATTACK, 10.0);
		manager.callEvent(event);
		return event;
	}

	// What the doubles were told to do, in order, then what became of the hit.
	static String result(EntityDamageByEntityEvent hit, Object... doubles) {
		// Calls from all doubles are merged and sorted by Mockito's global sequence number, so
		// calls on different mocks appear in the order they happened; getters and is-checks are
		// dropped so only actions remain.
		Stream<String> done = Arrays.stream(doubles).flatMap(d -> mockingDetails(d).getInvocations().stream())
				.filter(i -> !i.getMethod().getName().matches("get.*|is.*"))
				.sorted(Comparator.comparingInt(Invocation::getSequenceNumber))
				.map(i -> i.getMethod().getName() + Arrays.stream(i.getArguments()).map(GolemTest::name).collect(joining()));
		// For an uncancelled hit the null marker is filtered out. Example: a zombie handed an iron
		// sword gives 'setItemInHand IRON_SWORD, setItemInHandDropChance 0.0, damage 4.0'.
		return Stream.concat(done, Stream.of(hit.isCancelled() ? "cancelled" : null, "damage " + hit.getDamage()))
				.filter(Objects::nonNull).collect(joining(", "));
	}

	/**
	 * new PotionEffect(SPEED, 60, 2) prints ' SPEED 2 60', amplifier before duration. Entities,
	 * locations, vectors, plug-ins and tasks print nothing, so a trace does not depend on mock
	 * identity or coordinates.
	 */
	static String name(Object argument) {
		if (argument instanceof PotionEffect p) return " " + POTIONS.get(p.getType()) + " " + p.getAmplifier() + " " + p.getDuration();
		if (argument instanceof ItemStack s) return " " + s.getType();
		return argument instanceof Enum || argument instanceof Number || argument instanceof String ? " " + argument : "";
	}

	@Test
	void loadsAndSchedulesTheHuntEveryTenTicks() {
		assertEquals("golems.Golem", golem.getDescription().getMain());
		assertEquals("Golem", golem.getDescription().getName());
		verify(scheduler).scheduleSyncRepeatingTask(golem, hunt, 0L, 10L);
		// getRegisteredListeners counts handler methods over every event type, so four means four
		// handler methods, not four Listener objects.
		assertEquals(4, HandlerList.getRegisteredListeners(golem).size());
	}

	@Test
	void zombiesHuntFasterByDistance() {
		Zombie far = at(Zombie.class, world, 60, 64), mid = at(Zombie.class, world, 30, 64), near = at(Zombie.class, world, 10, 64);
		Player player = hunt(far, mid, near);
		for (Zombie zombie : List.of(far, mid, near)) verify(zombie).setTarget(player);
		// PotionEffect takes duration before amplifier: the zombie 60 blocks away gets amplifier 1
		// for 100 ticks, the one at 30 amplifier 2 for 100, and the one at 10 amplifier 1 for 300.
		verify(far).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true));
		verify(mid).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2, true));
		verify(near).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 1, true));
	}

	@Test
	void skeletonsHuntAndShootByDistance() {
		Skeleton far = at(Skeleton.class, world, 60, 64), mid = at(Skeleton.class, world, 30, 64), near = at(Skeleton.class, world, 10, 64);
		Arrow arrow = at(Arrow.class, world, 10, 67);
		// Location equality compares world and coordinates, so this stub answers only a spawn
		// three blocks above the near skeleton.
		when(world.spawnEntity(new Location(world, 10, 67, 0), EntityType.ARROW)).thenReturn(arrow);
		Player player = hunt(far, mid, near);
		for (Skeleton skeleton : List.of(far, mid, near)) verify(skeleton).setTarget(player);
		verify(far).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true));
		// The middle skeleton shoots from three blocks above itself straight at the player: (0 -
		// 30, 64 - 67, 0) = (-30, -3, 0), at speed 4 with no spread.
		verify(world).spawnArrow(new Location(world, 30, 67, 0), new Vector(-30, -3, 0), 4f, 0f);
		verify(arrow).setVelocity(new Vector(-10 / 6.0, 2.2 / 6, 0));
		// Only the middle skeleton uses spawnArrow; the near one's arrow comes from spawnEntity,
		// and the far one only gets speed.
		verify(world, times(1)).spawnArrow(any(), any(), anyFloat(), anyFloat());
	}

	@Test
	void spidersHuntUnderFiftyBlocks() {
		// 49 blocks gets a target and 50 does not, so the range check is strictly under 50.
		Spider near = at(Spider.class, world, 49, 64), far = at(Spider.class, world, 50, 64);
		Player player = hunt(near, far);
		verify(near).setTarget(player);
		verify(far, never()).setTarget(any());
	}

	@Test
	void creepersHuntOrBlowUpBuildingBlocksAhead() {
		// Only the block at (5, 64, 4), four blocks along z from the breacher, is glass; every
		// other lookup returns the shared block, whose type is Mockito's null.
		Creeper hunter = at(Creeper.class, world, 30, 64), breacher = at(Creeper.class, world, 5, 64);
		Block glass = mock(Block.class);
		when(glass.getType()).thenReturn(Material.GLASS);
		when(glass.getLocation()).thenReturn(new Location(world, 5, 64, 4));
		when(world.getBlockAt(new Location(world, 5, 64, 4))).thenReturn(glass);
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		when(server.getConsoleSender()).thenReturn(console);
		UUID id = UUID.randomUUID();
		when(breacher.getUniqueId()).thenReturn(id);
		Player player = hunt(hunter, breacher);
		verify(hunter).setTarget(player);
		verify(breacher, never()).setTarget(any());
		// The breacher is not targeted but launched up and along z, then lit by two console
		// commands that carry its UUID; times(2) rules out any command for the hunter.
		verify(breacher).setVelocity(new Vector(0, 1, 0.8));
		verify(server).dispatchCommand(console, "entitydata " + id + " {ignited:1}");
		verify(server).dispatchCommand(console, "entitydata " + id + " {Fuse:11}");
		verify(server, times(2)).dispatchCommand(any(), anyString());
	}

	@Test
	void zombieHitByPlayerFightsBackOneWayAHit() {
		String leap = "setVelocity, setTarget, addPotionEffect RESISTANCE 5 40, addPotionEffect SPEED 2 60";
		// The climb trace starts with nine delayed tasks at 10 to 80 and 100 ticks. Running them
		// gives eight rounds of teleport, slow, stone and dig sound, then the leap.
		String climb = IntStream.of(10, 20, 30, 40, 50, 60, 70, 80, 100).mapToObj(t -> "scheduleSyncDelayedTask " + t + ", ").collect(joining())
				+ "teleport, addPotionEffect SLOW 6 100, setType STONE, playSound DIG_STONE 1.0 1.0, ".repeat(8) + leap + ", damage 4.0";
		// Set.of rejects duplicates, so the nine traces are distinct. Only the one with
		// setVelocity alone cancels the hit and keeps 10.0, and the last one only lowers the
		// damage.
		Set<String> reactions = Set.of("addPotionEffect SPEED 3 100, playSound ZOMBIE_PIG_ANGRY 3.0 3.0, damage 4.0", climb,
				"playEffect MOBSPAWNER_FLAMES 100, addPotionEffect RESISTANCE 5 40, addPotionEffect SPEED 2 60, teleport, setTarget, damage 4.0",
				"setVelocity, cancelled, damage 10.0",
				"setItemInHand IRON_SWORD, setItemInHandDropChance 0.0, damage 4.0",
				"setItemInHand IRON_AXE, setItemInHandDropChance 0.0, damage 4.0",
				"setItemInHand DIAMOND_SPADE, setItemInHandDropChance 0.0, damage 4.0",
				"spawnEntity ZOMBIE, setCustomName " + ChatColor.RED + ChatColor.BOLD + "Summoned Undead, damage 4.0",
				"damage 3.0");
		Set<String> seen = new HashSet<>();
		// Fresh doubles each round keep each hit's trace apart, and the server's scheduler is
		// re-stubbed so this hit's delayed tasks land on this round's scheduler.
		for (int n = 0; n < 600; n++) {
			BukkitScheduler later = mock(BukkitScheduler.class);
			World place = mock(World.class);
			Block ground = mock(Block.class);
			Zombie summoned = mock(Zombie.class);
			EntityEquipment gear = mock(EntityEquipment.class);
			when(server.getScheduler()).thenReturn(later);
			when(place.getBlockAt(any(Location.class))).thenReturn(ground);
			when(place.spawnEntity(any(), any())).thenReturn(summoned);
			Zombie zombie = at(Zombie.class, place, 1, 64);
			when(zombie.getEquipment()).thenReturn(gear);
			EntityDamageByEntityEvent hit = hit(at(Player.class, place, 0, 64), zombie);
			// Argument 1 of scheduleSyncDelayedTask(plugin, task, delay) is the task; running each
			// one adds its effects to the trace after the scheduling calls.
			for (Invocation task : mockingDetails(later).getInvocations()) ((Runnable) task.getArgument(1)).run();
			String reaction = result(hit, later, zombie, place, ground, summoned, gear);
			assertTrue(reactions.contains(reaction), reaction);
			seen.add(reaction);
		}
		// Every one of the nine reactions must turn up at least once in 600 hits.
		assertEquals(reactions, seen);
	}

	@Test
	void skeletonHitByPlayerSometimesShrugsAndDisarms() {
		int shrugs = 0;
		for (int n = 0; n < 400; n++) {
			// Even rounds hold a wooden sword and odd rounds a diamond one; only the wooden sword
			// is taken away when the skeleton shrugs.
			Material held = n % 2 == 0 ? Material.WOOD_SWORD : Material.DIAMOND_SWORD;
			Player player = at(Player.class, world, 0, 64);
			when(player.getItemInHand()).thenReturn(new ItemStack(held));
			Skeleton skeleton = at(Skeleton.class, world, 1, 64);
			EntityEquipment gear = mock(EntityEquipment.class);
			when(skeleton.getEquipment()).thenReturn(gear);
			String reaction = result(hit(player, skeleton), gear, player, skeleton);
			if (reaction.equals("damage 10.0")) continue;
			shrugs++;
			assertEquals(held == Material.WOOD_SWORD ? "setItemInHand WOOD_SWORD, setItemInHand AIR, damage 3.0" : "damage 3.0", reaction);
		}
		// The shrug count must fall strictly between 40 and 130 of 400 hits, that is above 10% and
		// below 32.5%.
		assertTrue(shrugs > 40 && shrugs < 130, "shrugs: " + shrugs);
	}

	@Test
	void arrowsAreRemovedOnHit() {
		Arrow arrow = mock(Arrow.class);
		manager.callEvent(new ProjectileHitEvent(arrow));
		verify(arrow).remove();
	}

	@Test
	void spiderHitLeavesCobwebAtThePlayer() {
		hit(at(Spider.class, world, 1, 64), at(Player.class, world, 0, 64));
		// The web goes at the player's own block, (0, 64, 0), not at the spider's.
		verify(world).getBlockAt(new Location(world, 0, 64, 0));
		verify(block).setType(Material.WEB);
	}

	@Test
	void vJumpReachesTheTargetInTheGivenTime() {
		Zombie zombie = at(Zombie.class, world, 0, 64);
		// From (0, 64, 0) to (4, 69, -2) in 10 ticks the expected launch velocity is (0.8, 2.0,
		// -0.4).
		golem.vJump(zombie, new Location(world, 4, 69, -2), 10);
		verify(zombie).setVelocity(new Vector(0.8, 2.0, -0.4));
	}

	@Test
	void hitsWithoutAPlayerOrArrowChangeNothing() {
		Zombie zombie = at(Zombie.class, world, 1, 64);
		Skeleton skeleton = at(Skeleton.class, world, 2, 64);
		Spider spider = at(Spider.class, world, 3, 64);
		// The same doubles are reused for every pair, so an action in any earlier pair would also
		// spoil the later traces.
		for (Entity[] pair : new Entity[][] {{skeleton, zombie}, {zombie, skeleton}, {spider, zombie}})
			assertEquals("damage 10.0", result(hit(pair[0], pair[1]), zombie, skeleton, spider, world, block));
		Snowball snowball = mock(Snowball.class);
		manager.callEvent(new ProjectileHitEvent(snowball));
		// Only arrows are removed; any other projectile is left alone.
		verify(snowball, never()).remove();
	}
}
