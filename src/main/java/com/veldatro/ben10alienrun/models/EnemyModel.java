/*
 * Models one enemy that waits at a random spot and may run toward the hero. Each frame, refresh
 * compares the enemy's position with the hero's coordinates and decides whether to start or stop
 * running, make a melee attack or fire one projectile, then moves the enemy and its projectile by
 * the elapsed time. Choices made once in the constructor decide whether and where it runs and
 * fires. The killed, hit, attack and running flags feed getAnimation and getProgress, and the hit,
 * attack and kill actions play per-type sounds through the game activity.
 */
package com.veldatro.ben10alienrun.models;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.animated.ItemRenderable;
import com.veldatro.ben10alienrun.graphics.BackgroundElement;
import com.veldatro.ben10alienrun.parameters.Params;

public class EnemyModel implements ItemRenderable {

	private long timestamp;
	private int type;
	private float near_bound;
	private float far_bound;
	private float height;
	private float position;

	private GameModel game;
	/**
	 * Start time of the current attack, hit or fall animation; getProgress measures elapsed time
	 * from it.
	 */
	private long anim_time = 0;
	private boolean killed = false;
	private boolean hit = false;
	private boolean attack = false;
	private boolean collided = false;
	private boolean running = false;
	private boolean stopped_run = false;
	/**
	 * Set by both fire and attack, so each enemy makes at most one melee or ranged attack.
	 */
	private boolean already_fired = false;

	/**
	 * Time of the previous refresh; 0 means no frame has been processed yet.
	 */
	private long last_time = 0;

	/**
	 * stop_dist is an absolute position below which a running enemy stops, while run_dist and
	 * fire_dist are compared with the gap position - herox; a value of -10000 effectively disables
	 * the check.
	 */
	private float stop_dist;
	private float run_dist;
	private float fire_dist;
	private BackgroundElement projectile = null;
	private boolean has_projectile;
	private boolean isdestroyedtop=false;
	public EnemyModel(GameModel model, int _type, float _near_bound, float _far_bound, float _height,
			boolean _has_projectile) {
		game = model;
		type = _type;
		near_bound = _near_bound;
		far_bound = _far_bound;
		height = _height;
		has_projectile = _has_projectile;
		// Start position is uniform between near_bound and far_bound.
		position = near_bound + (far_bound - near_bound) * (float) Math.random();
		// Runners with a projectile stop somewhere between near_bound and their start, while melee
		// runners run down to near_bound; either starts once the hero is 600 to 1800 units behind.
		if (Math.random() < Params.ENEMY_RUN_PROB) {
			if (_has_projectile) {
				stop_dist = near_bound + (position - near_bound) * (float) Math.random();
				run_dist = 600f + (float) Math.random() * 1200f;
			} else {
				stop_dist = near_bound;
				run_dist = 600f + (float) Math.random() * 1200f;
			}
		} else {
			// Non-runners keep stop_dist at their own position, and run_dist of -10000 only
			// triggers if the hero is more than 10000 units past them.
			stop_dist = position;
			run_dist = -10000f;
		}

		if (Math.random() < Params.ENEMY_FIRE_PROB) {
			// Fire range is between 400 and 1200 units ahead of the hero.
			fire_dist = 400f + 800f * (float) Math.random();
		} else {
			fire_dist = -10000f;
		}
	}

	public void refresh(long time, float herox, float heroy) {
		// On the first call the elapsed time becomes zero, so nothing jumps.
		if (last_time == 0) {
			last_time = time;
		}

		if (running) {
			// Melee needs the hero within ENEMY_MELEE_ATTACK_RANGE in front, no more than 100
			// units behind, and within 100 units vertically.
			if (has_projectile == false && position - herox < Params.ENEMY_MELEE_ATTACK_RANGE && position > herox - 100f && Math.abs(heroy - height) < 100f) {
				attack(time);
			} else if (has_projectile && position - herox < fire_dist
					&& Math.atan2(Math.abs(heroy - height), position - herox) < Params.ENEMY_FIRE_ANGLE) {
				fire(time);
			} else if (position < stop_dist) {
				stopRun(time);
			} else {
				// Moves toward lower x at ENEMY_SPEED per second; with a 16 ms frame the step is
				// ENEMY_SPEED times 0.016.
				position -= Params.ENEMY_SPEED * (time - last_time) / 1000f;
			}
		} else {
			// stopped_run keeps an enemy that has stopped from starting to run again.
			if (position - herox < run_dist && stopped_run == false) {
				startRun(time);
			} else if (has_projectile == false && position - herox < Params.ENEMY_MELEE_ATTACK_RANGE && position > herox - 100f
					&& Math.abs(heroy - height) < 100f && already_fired == false) {
				attack(time);
			} else if (has_projectile && position - herox < fire_dist
					&& Math.atan2(Math.abs(heroy - height), position - herox) < Params.ENEMY_FIRE_ANGLE && already_fired == false) {
				fire(time);
			}
		}

		if (projectile != null) {
			// The projectile flies toward lower x at PROJECTILE_SPEED per second and keeps its
			// height.
			projectile.setLocation(projectile.getPosition() - Params.PROJECTILE_SPEED * (time - last_time) / 1000f, projectile.getHeight());
		}

		// Updated last, so the enemy and its projectile use the same frame delta.
		last_time = time;
	}

	public int getType() {
		return type;
	}

	/**
	 * Once true, fire, attack and kill return without effect.
	 */
	public boolean hasCollided() {
		return killed || collided;
	}

	public void collide() {
		collided = true;
	}

	public void startRun(long time) {
		running = true;
	}

	public void stopRun(long time) {
		stopped_run = true;
		running = false;
	}

	/**
	 * Ignored while falling, already hit or attacking; types 0 to 9 play a hit sound and other
	 * types stay silent.
	 */
	public void hit(long time) {
		if (killed || hit || attack) {
			return;
		} else {

			if (type == 0) {
				game.getActivity().getSounds().playEffect(R.raw.violet_gethit);
			} else if (type == 1) {
				game.getActivity().getSounds().playEffect(R.raw.otto_gethit);
			} else if (type == 2) {
				game.getActivity().getSounds().playEffect(R.raw.mechaneer_gethit);
			} else if (type == 3) {
				game.getActivity().getSounds().playEffect(R.raw.qwork_gethit);
			} else if (type == 4) {
				game.getActivity().getSounds().playEffect(R.raw.panuncian_gethit);
			} else if (type == 5) {
				game.getActivity().getSounds().playEffect(R.raw.ultipan_gethit);
			} else if (type == 6) {
				game.getActivity().getSounds().playEffect(R.raw.kraho_gethit);
			} else if (type == 7) {
				game.getActivity().getSounds().playEffect(R.raw.seebik_gethit);
			} else if (type == 8) {
				game.getActivity().getSounds().playEffect(R.raw.incursean_gethit);
			} else if (type == 9) {
				game.getActivity().getSounds().playEffect(R.raw.majorglorff_gethit);

			}

			hit = true;
			anim_time = time;
		}
	}

	/**
	 * Priority is fall, then hit, attack, walk, stand; only enemies with a projectile show the hit
	 * animation.
	 */
	public String getAnimation() {
		if (killed) {
			return "fall";
		} else if (hit && has_projectile) {
			return "hit";
		} else if (attack) {
			return "attack";
		} else if (running) {
			return "walk";
		} else {
			return "stand";
		}
	}

	/**
	 * Returns animation progress in 0..1; the fall clamps at 0.999 so its last frame holds, e.g.
	 * 400 ms gives 0.5 and 1000 ms gives 0.999.
	 */
	public float getProgress(long time) {
		if (killed) {
			return Math.min(0.999f, (time - anim_time) / 800f);
		} else if (attack) {
			float f = (time - anim_time) / 800f;
			if (f >= 1.0f) {
				// Attack and hit last 800 ms and are cleared here as a side effect, so these flags
				// stay set until getProgress is called after that time; the call then falls
				// through to the idle cycle.
				attack = false;
			} else {
				return f;
			}
		} else if (hit) {
			float f = (time - anim_time) / 800f;
			if (f >= 1.0f) {
				hit = false;
			} else {
				return f;
			}
		} else if (running) {
			// Walking loops every 1500 ms, standing every 500 ms.
			return (time / 1500f) % 1.0f;
		}

		return (time / 500f) % 1.0f;

	}

	@Override
	public float getPosition() {
		return position;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public void stampTime(long time) {
		timestamp = time;
	}

	@Override
	public long getTimeStamp() {
		return timestamp;
	}

	public BackgroundElement getProjectile() {
		// Returns the projectile only while its timestamp is still 0, otherwise null.
		if (projectile != null && projectile.getTimeStamp() == 0) {
			return projectile;
		} else {
			return null;
		}
	}

	public void unloadProjectile() {
		if (projectile != null) {
			projectile.unload();
		}
		projectile = null;
	}

	/**
	 * Type 0 spawns its projectile 50 units ahead and 100 up in category 1, type 8 in category 2,
	 * and every other type in category 3; the enemy then stops running and plays its attack
	 * animation.
	 */
	public void fire(long time) {

		if (hasCollided() || has_projectile == false || already_fired == true) {
			return;
		} 

		if (type == 0) {
			projectile = new BackgroundElement(game.getActivity().getAssetLoader(), R.drawable.projectile_violet,
					position + 50f, height + 100f, 1f, 1, 100f, false, false);

			game.addProjectile(projectile, 1);
		} else if (type == 8) {
			projectile = new BackgroundElement(game.getActivity().getAssetLoader(), R.drawable.projectile_incursean,
					position, height + 120f, 1f, 1, 100f, false, false);

			game.addProjectile(projectile, 2);
		} else {
			projectile = new BackgroundElement(game.getActivity().getAssetLoader(), R.drawable.projectile_majorglorff,
					position, height + 120f, 1f, 1, 100f, false, false);

			game.addProjectile(projectile, 3);
		}
		stopRun(time);
		already_fired = true;
		attack = true;
		anim_time = time;

		playAttackSound();
	}

	private void playAttackSound() {
		if (type == 0) {
			game.getActivity().getSounds().playEffect(R.raw.violet_attack);
		} else if (type == 1) {
			game.getActivity().getSounds().playEffect(R.raw.otto_attack);
		} else if (type == 2) {
			game.getActivity().getSounds().playEffect(R.raw.mechaneer_attack);
		} else if (type == 3) {
			game.getActivity().getSounds().playEffect(R.raw.qwork_attack);
		} else if (type == 4) {
			game.getActivity().getSounds().playEffect(R.raw.panuncian_attack);
		} else if (type == 5) {
			game.getActivity().getSounds().playEffect(R.raw.ultipan_attack);
		} else if (type == 6) {
			game.getActivity().getSounds().playEffect(R.raw.kraho_attack);
		} else if (type == 7) {
			game.getActivity().getSounds().playEffect(R.raw.seebik_attack);
		} else if (type == 8) {
			game.getActivity().getSounds().playEffect(R.raw.incursean_attack);
		} else if (type == 9) {
			game.getActivity().getSounds().playEffect(R.raw.majorglorff_attack);

		}
	}

	/**
	 * Melee counterpart of fire: the same state changes without a projectile.
	 */
	public void attack(long time) {
		if (hasCollided() || already_fired == true) {
			return;
		}

		stopRun(time);
		already_fired = true;
		attack = true;
		anim_time = time;

		playAttackSound();
	}

	/**
	 * Stops the enemy and starts the fall animation, which also makes hasCollided true.
	 */
	public void kill(long time) {
		if (hasCollided()) {
			return;
		}

		stopRun(time);
		killed = true;
		anim_time = time;

		if (type == 0) {
			game.getActivity().getSounds().playEffect(R.raw.violet_ko);
		} else if (type == 1) {
			game.getActivity().getSounds().playEffect(R.raw.otto_ko);
		} else if (type == 2) {
			game.getActivity().getSounds().playEffect(R.raw.mechaneer_ko);
		} else if (type == 3) {
			game.getActivity().getSounds().playEffect(R.raw.qwork_ko);
		} else if (type == 4) {
			game.getActivity().getSounds().playEffect(R.raw.panuncian_ko);
		} else if (type == 5) {
			game.getActivity().getSounds().playEffect(R.raw.ultipan_ko);
		} else if (type == 6) {
			game.getActivity().getSounds().playEffect(R.raw.kraho_ko);
		} else if (type == 7) {
			game.getActivity().getSounds().playEffect(R.raw.seebik_ko);
		} else if (type == 8) {
			game.getActivity().getSounds().playEffect(R.raw.incursean_ko);
		} else if (type == 9) {
			game.getActivity().getSounds().playEffect(R.raw.majorglorff_ko);

		}
	}

	@Override
	public boolean renderAtPosition(Canvas canvas, Paint paint, float position, float height) {
		// Always returns false, drawing nothing itself.
		return false;
	}

	@Override
	public void smokeTop() {
		// Only sets the flag that isSmokeTop reports.
		isdestroyedtop=true;
		
	}

	@Override
	public boolean isSmokeTop() {
		return isdestroyedtop;
	}
}
