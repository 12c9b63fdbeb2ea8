import java.util.Random;

public final class EnemyAi {

	/** Cumulative percent thresholds for picking a spawnTable row. */
	public static final byte[] spawnWeights;

	/** Enemy data for each spawn category. */
	public static final byte[][] spawnTable;

	/**
	 * Speed saved from an actor that stopped at a link; handed to the
	 * next stopped actor that is off-screen.
	 */
	public static short reserveSpeed;

	/** Randomizer object. */
	public static Random random;


	static {
		// create randomizer
		random = new Random(System.currentTimeMillis());

		reserveSpeed = 0;

		// cumulative chances for each spawn category, out of 100
		spawnWeights = new byte[] { 30, 50, 85, 100 };

		// spawnTable format:
		//   index 0 = actor type
		//   index 1 = speed (x32)
		//   index 2 = turn speed
		//   index 3 = acceleration
		//   index 4 = braking
		spawnTable = new byte[][] {
			{ 1, -7, 10, 4, 6 },
			{ 2, -5, 10, 2, 6 },
			{ 3, -6, 8, 2, 4 },
			{ 5, -7, 12, 4, 6 }
		};
	}


	/**
	 * Resolves two overlapping enemies. The first sprite is the one
	 * with the larger Y.
	 */
	public static final void resolveOverlap( Sprite sprite1, Sprite sprite2 ) {
		// check if Y has a substantial difference between the two objects
		if( (sprite1.startY - sprite2.startY) < 12 ) {
			// both are in the same Y lane

			// if either one is heading at 90 degrees,
			// then the other one gets to go through
			if( sprite2.desiredAngle == 90 ) {
				sprite1.targetSpeed = 0;
				sprite1.paused = true;
			}
			else if( sprite1.desiredAngle == 90 ) {
				sprite2.targetSpeed = 0;
				sprite2.paused = true;
			}
			// otherwise stop the first one
			else {
				sprite1.targetSpeed = 0;
				sprite1.paused = true;
			}
			return;
		}

		// if both objects are heading the same direction
		// and are on roughly the same column, link up
		if( (sprite1.desiredAngle == 90 && sprite2.desiredAngle == 90 && Math.abs(sprite1.startX - sprite2.startX) < 24)
			|| ((sprite1.desiredAngle == 45 && sprite2.desiredAngle == 45)
			|| (sprite1.desiredAngle == 135 && sprite2.desiredAngle == 135))
			&& Math.abs(sprite1.startY - sprite2.startY) - Math.abs(sprite1.startX - sprite2.startX) < 12 ) {
			// && binds tighter than ||. So the X-column test applies only to two 90-degree actors,
			// while the two diagonal cases need |dy| - |dx| below 12 instead.
			sprite1.linkedSprite = sprite2;
			sprite1.targetSpeed = sprite2.speed;

			// clamp to the actor's own speed
			if( sprite1.targetSpeed < sprite1.topSpeed ) {
				// Top speeds set in this class are negative, so this keeps the follower no faster
				// than its own top speed. A leader at -300 with a top speed of -224 gives -224.
				sprite1.targetSpeed = sprite1.topSpeed;
			}
			sprite1.speed = sprite1.targetSpeed;
			sprite1.paused = true;
		}
		// no link
		else {
			sprite1.targetSpeed = 0;
			sprite1.paused = true;
		}
	}


	/** Resume from a pause. */
	public static final void resume( Sprite sprite ) {
		// update clears paused after moving each actor, so this skips only actors paused again
		// this frame by a zone stop or an earlier overlapping pair.
		if( sprite.paused ) {
			return;
		}

		if( sprite.linkedSprite != null ) {
			sprite.targetSpeed = sprite.linkedSprite.speed;
			// Magnitudes are compared here, so the cap holds for either sign of speed.
			if( Math.abs(sprite.targetSpeed) > Math.abs(sprite.topSpeed) ) {
				sprite.targetSpeed = sprite.topSpeed;
			}
			sprite.speed = sprite.targetSpeed;
			sprite.linkedSprite = null;
		}
		else {
			sprite.targetSpeed = sprite.topSpeed;
		}
	}


	/**
	 * A vehicle can strafe horizontally one tile at a time. Check
	 * if a sideways movement is possible and start it.
	 *
	 * RETURNS: success boolean
	 */
	public static final boolean tryStrafe( Sprite sprite, byte xOffset ) {
		// A strafe starts only when the actor is not veering and not already strafing
		// (strafeOffset 0).
		if(sprite.veering){
			return false;
		}
		switch( sprite.strafeOffset ) {
			case 0:
				byte nextTile;
				// The new column must hold one of the tiles moveActor treats as a straight
				// 90-degree lane. No enemy hitbox may cover it one tile ahead or behind.
				if( ((nextTile = LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX + xOffset, sprite.startY))) == 21 || nextTile == 29
					|| nextTile == 22 || nextTile == 20 )
					&& !EnemyAi.isOccupied((short)(sprite.startX + xOffset), (short)(sprite.startY + 24))
					&& !EnemyAi.isOccupied((short)(sprite.startX + xOffset), (short)(sprite.startY - 24)) ) {
					sprite.strafeOffset = xOffset;
					return true;
				}
				// else: there's something in the desired strafe tile
				return false;
			// already strafing
			default:
				return false;
		}
	}


	/**
	 * Test if an enemy is next to a hazard tile that will make it veer
	 * off course.
	 */
	public static final boolean isBlockedAhead( Sprite sprite ) {

		byte rightTile, leftTile;
		// hazard to the right: veer away
		if( LevelMap.isHazardTile(rightTile = LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX + 30, sprite.startY))) ) {
			// Besides returning the result, this starts the veer. The right side is tested first,
			// so a hazard on both sides turns the actor to 135.
			sprite.veering = true;
			// veerX lies 18 pixels to the side. moveActor ends the veer once the actor is within 6
			// pixels of it or more than 48 away.
			sprite.veerX = (short)( (sprite.startX + 24) - 6 );

			// an actor in state 2 keeps its target speed
			if(sprite.aiState != 2) {
				sprite.targetSpeed = (short) (sprite.topSpeed >> 1);
			}
			sprite.desiredAngle = 135;
			return true;
		}
		// hazard to the left: veer away
		if( LevelMap.isHazardTile(leftTile = LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX - 30, sprite.startY))) ) {
			sprite.veering = true;
			sprite.veerX = (short)( (sprite.startX - 24) - 6 );

			// an actor in state 2 keeps its target speed
			if(sprite.aiState != 2){
				sprite.targetSpeed = (short) (sprite.topSpeed >> 1);
			}
			sprite.desiredAngle = 45;
			return true;
		}
		return false;
	}


	/** Turns a paused actor 45 degrees away from a hazard tile beside it if that lane is free. */
	public static final void adjustTurn( Sprite sprite ) {

		if( !sprite.paused || sprite.veering ) {
			return;
		}

		// hidden actors only turn while input bit 8 is set
		if(sprite.hidden && (Player2.controlInput & 8) <= 0){
			return;
		}
		byte rightTile, leftTile;

		if( LevelMap.isHazardTile(rightTile = LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX + 30, sprite.startY)))
			&& sprite.desiredAngle != 45
			&& !EnemyAi.isOccupied((short)(sprite.startX + 24), (short)(sprite.startY + 24))
			&& !EnemyAi.isOccupied((short)(sprite.startX + 24), (short)(sprite.startY - 24)) ) {
			// A right hazard adds 45 degrees and a left one subtracts 45, keeping the result
			// within 0..180. An actor already at 45 (or 135 on the left) is not turned.
			sprite.veering = true;
			sprite.veerX = (short)( (sprite.startX + 12) );
			sprite.desiredAngle += 45;
			if( sprite.desiredAngle > 180 ) {
				sprite.desiredAngle = 180;
			}
			return;
		}

		if( LevelMap.isHazardTile(leftTile = LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX - 30, sprite.startY)))
			&& sprite.desiredAngle != 135
			&& !EnemyAi.isOccupied((short)(sprite.startX - 24), (short)(sprite.startY + 24))
			&& !EnemyAi.isOccupied((short)(sprite.startX - 24), (short)(sprite.startY - 24)) ) {
			sprite.veering = true;
			sprite.veerX = (short)( (sprite.startX - 12) );
			sprite.desiredAngle -= 45;
			if( sprite.desiredAngle < 0 ) {
				sprite.desiredAngle = 0;
			}
		}
	}


	/**
	 * Sets up all the parameters for an actor to start exploding.
	 * The player may be null.
	 */
	public static final void explode( Sprite sprite, Player2 plr ) {

		if (plr!=null) {
			plr.bombing = true;
		}

		// activate sprite's bombing animation
		sprite.dying = true;
		// With state 5, update keeps the actor booming for as long as plr.bombing stays set.
		sprite.aiState = 5;
		sprite.veerX = 0;
		sprite.veering = false;
	}


	/**
	 * Moves all enemies one step and resolves their collisions with
	 * each other and with the player.
	 */
	public static final void update( Player2 plr ) {
		// when records the last stage reached. Any exception ends the whole update for this frame
		// at that point, including the zoom setting at the end.
		int when = 0;
		try {
		when = 1;
		final Sprite[] turrets = LevelMap.turrets;

		// zone in front of the player, at least 12 pixels each way
		int reach;
		if( (reach = Math.abs(plr.speed)) < 256 ) {
			reach = 256;
		}
		// The zone is a box centred on the player, reachX by reachY each way. reach is at least
		// 256, so a slow or stopped player still gets a zone, and each side is at least 12 pixels.
		short reachX = (short) Math.abs( Player2.cosTable[Player2.heading] * reach >> 11 );
		short reachY = (short) Math.abs( Player2.sinTable[Player2.heading] * reach >> 11 );
		if( reachX < 12 ) {
			reachX = 12;
		}
		if( reachY < 12 ) {
			reachY = 12;
		}
		short zoneLeft = (short)( plr.startX - reachX );
		short zoneTop = (short)( plr.startY - reachY );
		short zoneRight = (short)( plr.startX + reachX );
		short zoneBottom = (short)( plr.startY + reachY );

		when = 10;
		for ( short s = 0; s < 11; s++ ) {
			if(turrets[s] == null){
				continue;
			}

			when = 20;
			Sprite sprite = turrets[s];

			when = 30;
			// only actors near the screen count as alive
			sprite.alive = ( sprite.startY > GameCanvas.camY - 48 && sprite.startY < GameCanvas.camBottom + 48 ) &&
				( sprite.startX > GameCanvas.camX - 48 && sprite.startX < GameCanvas.camRight + 48 );

			// Once started, iconFrame counts up to 6 and then cycles 4, 5, 6. A value of -1 means
			// no icon.
			if( sprite.iconFrame > -1 ) {
				sprite.iconFrame++;
				if( sprite.iconFrame > 6 ) {
					sprite.iconFrame = 4;
				}
			}

			// Stopped actors still get alive and iconFrame updated but are not moved.
			if( sprite.topSpeed == 0 && sprite.pushSpeed == 0 ) {
				continue;
			}

			when = 40;
			moveActor( sprite );
			when = 50;
			sprite.paused = false;

			// stop when the hitbox centre is inside the player's zone
			short xMid = (short)( sprite.outerBox[0] + sprite.outerBox[2] >> 1 );
			short yMid = (short)( sprite.outerBox[1] + sprite.outerBox[3] >> 1 );

			if( xMid > zoneLeft && xMid < zoneRight &&
				yMid > zoneTop && yMid < zoneBottom ) {
				// A state-2 actor below the player keeps its target speed. It is paused and hidden
				// instead of stopped.
				if( sprite.aiState == 2 && sprite.startY > plr.startY ) {
					sprite.paused = true;
					sprite.hidden = true;
				}
				else {
					sprite.targetSpeed = 0;
					sprite.paused = true;
				}
			}

			// a strafing actor backs off if its leading edge enters the zone
			when = 60;
			if( sprite.aiState == 3 && sprite.strafeOffset != 0 ) {
				short leftX = sprite.outerBox[0];
				short leftY = (short)( sprite.outerBox[1] + sprite.outerBox[7] >> 1 );
				short rightX = sprite.outerBox[2];
				short rightY = (short)( sprite.outerBox[3] + sprite.outerBox[5] >> 1 );

				// strafing to the left
				if( sprite.strafeOffset < 0 &&
					leftX > zoneLeft && leftX < zoneRight &&
					leftY > zoneTop && leftY < zoneBottom ) {
					// Adding a full tile turns the remaining distance into the distance already
					// covered, in the opposite direction. With -20 left to go (4 done), the offset
					// becomes +4, which takes the actor back to its column.
					sprite.strafeOffset += 24;
				}
				// strafing to the right
				else if( sprite.strafeOffset > 0 &&
					rightX > zoneLeft && rightX < zoneRight &&
					rightY > zoneTop && rightY < zoneBottom ) {
					sprite.strafeOffset -= 24;
				}
			}

			when = 70;
			// stop on a link tile or inside a kind-10 map object
			boolean stopThere = false;

			if( sprite.alive && sprite.iconFrame < 0 ) {

				short bodyX = (short)( sprite.bodyBox[0] + sprite.bodyBox[2] >> 1 );
				short bodyY = (short)( sprite.bodyBox[1] + sprite.bodyBox[3] >> 1 );

				when = 82;
				if( bodyY > 0 && bodyX > 0 ) {
					byte tile = LevelMap.getTileAt(LevelMap.toTileCode(bodyX, bodyY));
					when = 85;
					if( tile >= 0 && LevelMap.tileData[tile] == 32 ) {
						when = 86;
						stopThere = true;
					}
				}
			}

			when = 90;
			for( int g = 0; g < LevelMap.minimapObjectCount; g++ ) {
				Sprite mm = (Sprite)LevelMap.minimapObjects.elementAt(g);
				if( mm.kind != 10 ) {
					continue;
				}

				if( sprite.alive && sprite.iconFrame < 0 ) {
					if( sprite.startY >= mm.startY && sprite.startY <= ( mm.startY + mm.height )
						&& sprite.startX >= mm.startX && sprite.startX <= ( mm.startX + mm.width ) ) {
						when = 96;
						stopThere = true;
					}
				}

				// stop in front of the object unless veering away
				if( !sprite.veering && yMid >= mm.startY && yMid <= ( mm.startY + (mm.height << 1) ) &&
					xMid >= mm.startX && xMid <= ( mm.startX + mm.width ) ) {
					// An actor whose midpoint is within the object, or up to one height below it,
					// tries to veer. If there is no hazard beside it, it stops.
					if(!isBlockedAhead(sprite)) {
						sprite.targetSpeed = 0;
						sprite.paused = true;
					}
				}
			}

			if( stopThere ) {
				// a state-1 actor hands its speed over for later reuse
				if( sprite.aiState == 1 ) {
					// reserveSpeed holds one value, so a later state-1 stop overwrites one not yet
					// handed on.
					reserveSpeed = sprite.topSpeed;
					sprite.iconFrame = 4;
				}
				else {
					if( sprite.speed >= 128 ) {
						sprite.iconFrame = 4;
					}
					else if( sprite.speed >= sprite.topSpeed ) {
						sprite.iconFrame = 0;
					}
				}
				sprite.topSpeed = 0;
				// The remaining speed becomes a push in the opposite direction, which moveActor
				// halves each step.
				sprite.pushSpeed = sprite.speed;
				sprite.pushAngle = Player2.addAngles( sprite.currentAngle, (short) 180 );
				if( sprite.aiState == 2 || sprite.aiState == 5 ) {
					sprite.aiState = 3;

					plr.addScore( (short) 500, (byte) 1 );
					GameCanvas.showBanner( RecordManager.getString( (short) 29 ) );
				}
			}
			when = 90;
		}

		// resolve collisions between each pair of moving enemies
		for( short s = 0; s < 10; s++ ) {
			if( turrets[s] == null ) {
				continue;
			}

			when = 100;
			Sprite sprite = turrets[s];
			// enemy that is not moving does not check collision
			when = 110;
			if( sprite.topSpeed == 0 && sprite.pushSpeed == 0 ) {
				continue;
			}

			when = 120;
			// ss starts after s, so each pair is checked once. The outer loop ends at 9 because
			// slot 10 has no later partner.
			for( short ss = (short)( s + 1 ); ss < 11; ss++ ) {
				if( turrets[ss] == null ) {
					continue;
				}

				when = 130;
				Sprite other = turrets[ss];
				boolean overlaps = isOverlapping(sprite, other);
				when = 135;
				boolean overlapsBack = isOverlapping(other, sprite);
				when = 140;
				// No Collision
				if( !overlaps && !overlapsBack ) {
					// A state-2 actor more than 48 pixels above the player is not resumed here.
					if(sprite.aiState != 2 || sprite.startY >= plr.startY - 48){
						resume(sprite);
					}
					if(other.aiState != 2 || other.startY >= plr.startY - 48){
						resume(other);
					}
				}
				else if( sprite.startY > other.startY ) {
					// resolveOverlap expects the actor with the larger Y first.
					resolveOverlap( sprite, other );
				}
				else {
					resolveOverlap( other, sprite );
				}

				// if a corner of one body is inside the other body,
				// push it away from the other actor
				when = 150;
				for( byte corner = 0; corner < 4; corner++ ) {
					if( pointInBox( sprite.bodyBox[corner * 2],
						sprite.bodyBox[corner * 2 + 1],
						other.bodyBox, other.desiredAngle) ) {
						sprite.pushAngle = directionTo( (short) sprite.startX, (short) sprite.startY, (short) other.startX, (short) other.startY );
						// Both actors of a pair may be pushed, and corners are tested only until
						// the first hit.
						sprite.pushSpeed = 128;
						break;
					}
				}

				when = 160;
				for( byte corner = 0; corner < 4; corner++ ) {
					if( pointInBox( other.bodyBox[corner * 2],
						other.bodyBox[corner * 2 + 1],
						sprite.bodyBox, sprite.desiredAngle) ) {
						other.pushAngle = directionTo( (short) other.startX, (short) other.startY, (short) sprite.startX, (short) sprite.startY );
						other.pushSpeed = 128;
						break;
					}
				}

				when = 170;
			}		// end: ss
		}

		when = 200;
		for( int s = 0; s < LevelMap.spawnCount; s++ ) {
			Sprite sprite = turrets[s];

			// strafe out of the player's zone
			if( sprite.startX - 24 > zoneLeft && sprite.startX - 24 < zoneRight &&
				sprite.startY > zoneTop && sprite.startY < zoneBottom ) {
				tryStrafe( sprite, (byte)-24 );
			}
			when = 210;
			if( sprite.startX + 24 > zoneLeft && sprite.startX + 24 < zoneRight &&
				sprite.startY > zoneTop && sprite.startY < zoneBottom ) {
				tryStrafe( sprite, (byte)24 );
			}

			// basic AI routine
			when = 220;
			// Each full 24 pixels the actor is below the player lowers the target by 4, and Java
			// division truncates toward zero. With a negative topSpeed, the two clamps keep the
			// target between 1.5x and 0.5x topSpeed. For topSpeed -224, 96 px below gives -240,
			// and 960 px below gives -384, clamped to -336. A topSpeed of 0 always ends at 0.
			final short approachTime = (short)( (short)( sprite.startY - plr.startY ) / 24 * 4 );
			sprite.targetSpeed = (short)( sprite.topSpeed - approachTime );
			if( sprite.targetSpeed > (sprite.topSpeed>>1) ) {
				sprite.targetSpeed = (short)( sprite.topSpeed >> 1 );
			}
			if( sprite.targetSpeed < (sprite.topSpeed + (sprite.topSpeed>>1) )) {
				sprite.targetSpeed = (short)(sprite.topSpeed + (sprite.topSpeed>>1));
			}

			when = 230;
			adjustTurn(sprite);
			if( sprite.startY < 96 ) {
				// This is cleared on every frame that any actor is within 96 pixels of the map
				// top.
				Player2.reachedGoal = false;
				sprite.targetSpeed = 0;
			}

			// a stopped actor off-screen takes over the reserved speed
			if( sprite.topSpeed == 0 && !sprite.alive ) {
				sprite.topSpeed = reserveSpeed;
				sprite.targetSpeed = sprite.topSpeed;
				sprite.iconFrame = -1;
				reserveSpeed = 0;
			}
		}		// end: for x sprite objects

		when = 300;
		// kind-5 actors: shake the screen while one is in state 2 or 5
		boolean playBoom = false;
		for( short s = 0; s < 10; s++ ) {
			Sprite sprite = turrets[s];

			if( sprite != null && sprite.kind == 5 && sprite.topSpeed != 0 ) {

				when = 310;
				if( sprite.aiState == 3 ) {
					if( plr.speed < (plr.topSpeed >> 2) ) {
						sprite.dying = false;
					}

					int skew = 0;
					if( plr.currentAngle > 105 ) {
						skew = 48;
					}
					if( plr.currentAngle < 75 ) {
						skew = -48;
					}

					when = 320;
					if( !sprite.dying && sprite.startY > plr.startY && sprite.startY < ( plr.startY + 24 )
						&& sprite.startX > ( plr.startX - ( 48 + skew ) )
						&& sprite.startX < ( plr.startX + ( 48 + skew ) )
						&& plr.speed < -288 )  {
						// A state-3 actor switches to state 2 when it is just behind the player
						// (up to 24 pixels below) and the player's speed is below -288.
						sprite.aiState = 2;
						sprite.topSpeed = -320;
						sprite.targetSpeed = sprite.topSpeed;

						RecordManager.playSound( (byte)13 );
					}

					when = 340;
					if( sprite.bumped && !sprite.dying ) {
						sprite.aiState = 2;
						sprite.topSpeed = -320;
					}
					when = 350;
				}
				else {
					when = 360;
					if( sprite.aiState == 5 ) {
						playBoom = true;

						if( !plr.bombing ) {
							// State 5 lasts while the player is bombing, then the actor returns to
							// state 3 at -224.
							sprite.aiState = 3;
							sprite.topSpeed = -224;
						}
						when = 370;
					}
					else {
						when = 380;
						if( sprite.aiState == 2 ) {
							when = 390;
							playBoom = true;
							if( plr.bombing ) {
								explode( sprite, plr );
							}

							when = 400;
							if( sprite.startY > ( plr.startY - 96 ) && sprite.startY < ( plr.startY + 24 )
								&& sprite.startX > ( plr.startX - 24 )
								&& sprite.startX < ( plr.startX + 24 )
								&& Math.abs(plr.speed) < Math.abs(plr.topSpeed >> 2) ) {
								when = 410;
								explode( sprite, plr );
							}
							// too far from the player
							else if( sprite.startY < ( plr.startY - 192 )
								|| sprite.startY > ( plr.startY + 192 )
								|| sprite.startX < ( plr.startX - 192 )
								|| sprite.startX > ( plr.startX + 192 ) ) {
								when = 420;
								sprite.aiState = 3;
								sprite.topSpeed = -224;
								sprite.targetSpeed = sprite.topSpeed;

								plr.addScore( (short) 500, (byte) 1 );
								GameCanvas.showBanner( RecordManager.getString( (short) 29 ) );
								when = 430;
							}

							// in front of the player
							if( sprite.aiState == 2 && sprite.startY < ( plr.startY - 0 ) ) {
								when = 440;

								short chaseSpeed = (short)( plr.speed + 128 );
								// chaseSpeed can only raise the target, and never above 0. A
								// player speed of -400 gives -272, which replaces a target of
								// -320.
								if( chaseSpeed > sprite.targetSpeed ) {
									if( chaseSpeed < 0 ) {
										sprite.targetSpeed = chaseSpeed;
									}
									else {
										sprite.targetSpeed = 0;
									}
								}

								when = 450;
								if( Math.abs(chaseSpeed) < (plr.topSpeed >> 2)
									&& sprite.startY > ( plr.startY - 0 ) && sprite.startX > ( plr.startX - 48 )
									&& sprite.startX < ( plr.startX + 48 ) ) {
									explode( sprite, plr );
								}
								when = 460;
							}

							// strafe toward the player's column
							if( sprite.desiredAngle == 90 ) {
								when = 470;
								if( sprite.startX < plr.startX ) {
									tryStrafe( sprite, (byte) 24 );
								}
								if( plr.startX < sprite.startX ) {
									tryStrafe( sprite, (byte) -24 );
								}
							}

							when = 480;
							adjustTurn( sprite );

							// steer toward the player, 15 degrees per column up to 3
							when = 490;
							if( (!sprite.paused || sprite.hidden) && !sprite.veering && !sprite.bumped ) {
								// The step is one per 24-pixel column between the two actors, at
								// most 3, and forced to 1 within 24 pixels vertically. The angle
								// is 90 plus 15 per step, so it ranges from 45 to 135. A player 60
								// pixels to the right gives step 2 and an angle of 120.
								short step = (short)( Math.abs(plr.startX - sprite.startX) / 24 );
								if( Math.abs(plr.startY - sprite.startY) < 24 ) {
									step = 1;
								}

								if( step > 3 ) {
									step = 3;
								}
								if( plr.startX < sprite.startX ) {
									step = (short) -step;
								}
								sprite.desiredAngle = (short)( 90 + (step*15) );
							}
							when = 500;
						}
					}
				}
			}
		}		// end: for each sprite

		if( playBoom ) {
			// Any kind-5 actor in state 2 or 5 this frame sets the zoom to -30. Otherwise the zoom
			// resets to 0.
			GameCanvas.targetZoom = -30;
		}
		else {
			GameCanvas.targetZoom = 0;
		}
		return;
		}
		catch( Exception er ) {
			new StringBuffer().append("AIF.uCS: ").append(when).toString();
			return;
		}
	}


	/**
	 * Moves a single actor by its speed and push, follows the tile
	 * it stands on and rebuilds its hitboxes.
	 */
	public static final void moveActor( Sprite sprite ) {

		// distance from the lane centre, used to steer back
		int steer = 0;
		int dx = 0;
		int dy = 0;

		// set dx/dy at current angle and speed
		dx =  sprite.worldX + ( Player2.cosTable[sprite.currentAngle] * sprite.speed );
		dy =  sprite.worldY + ( Player2.sinTable[sprite.currentAngle] * sprite.speed );

		// add the push at pushAngle, halving it each step
		if( Math.abs(sprite.pushSpeed) > 16 ) {
			dx +=  Player2.cosTable[sprite.pushAngle] * sprite.pushSpeed;
			dy +=  Player2.sinTable[sprite.pushAngle] * sprite.pushSpeed;
			// A push of 128 is applied as 128, 64 and 32 over three steps. At 16 the test above
			// fails and the push is zeroed.
			sprite.pushSpeed = (short)( sprite.pushSpeed >> 1 );
		}
		else {
			sprite.pushSpeed = 0;
		}

		sprite.tileCode = LevelMap.toTileCode(sprite.startX, sprite.startY);
		byte tile = LevelMap.getTileAt(sprite.tileCode);

		short cellX = LevelMap.cellColumnToPixel(sprite.tileCode);
		short cellY = LevelMap.cellRowToPixel(sprite.tileCode);

		// Tile following is skipped while veering, and for a state-2 actor standing on a hazard
		// tile.
		if(!(!sprite.veering && !(sprite.aiState==2 && LevelMap.isHazardTile(tile)))){
			if(!sprite.paused && sprite.aiState==3){
				sprite.targetSpeed = (short)( sprite.topSpeed >> 1 );
			}
			// veering ends once the actor is near veerX or far from it
			if( Math.abs(sprite.veerX - sprite.startX) < 6
				|| Math.abs(sprite.veerX - sprite.startX) > 48 ) {
				sprite.veering = false;
			}

			if( sprite.startY >= LevelMap.mapPixelWidth || sprite.startY < 0
				|| sprite.startX >= LevelMap.mapPixelHeight || sprite.startX < 0 ) {
				sprite.topSpeed = 0;
				sprite.targetSpeed = 0;
				System.arraycopy(sprite.bodyBox, 0, sprite.outerBox, 0, 8);
			}
		}
		else {
			// follow the direction of the tile under the actor
			switch( tile ) {
			case 10: case 11: case 14: case 15:
				sprite.strafeOffset = 0;
				sprite.desiredAngle = 135;
				sprite.turnStep = sprite.turnSpeed;
				break;
			case 19: case 31:
				// Falls through so these tiles also take the 45-degree settings below, keeping the
				// steer computed here.
				steer = ( (dy >> 13) - cellY ) - ( (dx >> 13) - cellX );
				// falls through
			case 12: case 13: case 16: case 17:
				sprite.strafeOffset = 0;
				sprite.desiredAngle = 45;
				sprite.turnStep = sprite.turnSpeed;
				break;
			case 30: case 18:
				steer = cellX + 24 - (dx >> 13) - ( (dy >> 13) - cellY );
				sprite.strafeOffset = 0;
				sprite.desiredAngle = 135;
				sprite.turnStep = sprite.turnSpeed;
				break;
			case 29: case 20: case 21: case 22:
				sprite.desiredAngle = 90;
				sprite.turnStep = sprite.turnSpeed;
				// The lane centre is 12 pixels into the 24-pixel tile. An actor 20 pixels in gets
				// steer -8 and is nudged one pixel left per step while steer is between 2 and 12
				// in size.
				steer = 12 - ( (dx >> 13) - cellX );
				break;
			case 23:
				if( sprite.desiredAngle == 45 ) {
					sprite.desiredAngle = 0;
				}
				// U-turn
				else {
					sprite.desiredAngle = 180;
				}
				sprite.turnStep = sprite.turnSpeed;
				break;
			case 25: case 26: case 27: case 28:
				sprite.desiredAngle = 90;
				sprite.turnStep = sprite.turnSpeed;
				break;
			default:
				// off the road
				if( sprite.aiState == 3 ) {
					sprite.topSpeed = 0;
					sprite.targetSpeed = 0;
					System.arraycopy(sprite.bodyBox, 0, sprite.outerBox, 0, 8);
				}

				if( sprite.aiState == 1 || sprite.aiState == 2 ) {
					if( sprite.startY >= LevelMap.mapPixelWidth || sprite.startY < 0
						|| sprite.startX >= LevelMap.mapPixelHeight || sprite.startX < 0 ) {
						sprite.topSpeed = 0;
						sprite.targetSpeed = 0;
						System.arraycopy(sprite.bodyBox, 0, sprite.outerBox, 0, 8);
					}

					// test to the right
					if( LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX + 24, sprite.startY))) ) {
						sprite.desiredAngle = 180;
					}
					// test to the left
					else if( LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX - 24, sprite.startY))) ) {
						sprite.desiredAngle = 0;
					}
					// test further to the right
					else if( LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX + 96, sprite.startY))) ) {
						sprite.desiredAngle = 180;
					}
					// test further to the left
					else if( LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(sprite.startX - 96, sprite.startY))) ) {
						sprite.desiredAngle = 0;
					}
					// nothing found, come to a halt
					else {
						sprite.topSpeed = 0;
						sprite.targetSpeed = 0;
						System.arraycopy(sprite.bodyBox, 0, sprite.outerBox, 0, 8);
					}
					sprite.targetSpeed = (short)( sprite.topSpeed >> 2 );
				}
				break;
			}
		}

		// slow down while turning
		if( sprite.desiredAngle != sprite.currentAngle && sprite.aiState != 2 ) {
			// This overrides any target set above with three quarters of topSpeed, so -224 gives
			// -168. State 2 is exempt.
			sprite.targetSpeed = (short)( sprite.topSpeed - ( sprite.topSpeed >> 2 ) );
		}

		if( sprite.aiState == 5 ) {
			sprite.targetSpeed = 0;
		}

		// Actors with |topSpeed| of 64 or less never move, strafe or rebuild their hitboxes here.
		// A push set above still decays, but it moves nothing.
		if( Math.abs(sprite.topSpeed) > 64 ) {

			int roll = random.nextInt();

			// now and then strafe to a random side
			if( sprite.strafeOffset == 0
				&& (roll & 31) == 0 ) {
				// (roll & 31) == 0 gives a 1-in-32 chance per step. A positive roll strafes right,
				// and a zero or negative roll strafes left.
				if(roll>0){
					tryStrafe( sprite, (byte)24 );
				}
				else{
					tryStrafe( sprite, (byte)-24 );
				}
			}

			if( sprite.strafeOffset == 0 ) {
				// nudge back toward the lane centre
				if( Math.abs(sprite.speed) > 0 && Math.abs(steer) >= 2 && Math.abs(steer) <= 12 ) {
					if( steer > 0 ) {
						dx += ( 1 << 13 );
					}
					else {
						dx -= ( 1 << 13 );
					}
				}
			}
			// strafing
			else {
				int crossDistance = 1;
				if(Math.abs(sprite.speed) >= 128){
					crossDistance = 2;
				}
				if( Math.abs(sprite.speed) > 0 ) {
					if( sprite.strafeOffset > 0 ) {
						dx += ( crossDistance << 13 );
						// strafeOffset holds the pixels still to move. Each step covers 1 pixel,
						// or 2 once |speed| reaches 128, and a remainder smaller than a step is
						// dropped. An offset of 24 at speed -224 takes 12 steps.
						sprite.strafeOffset -= crossDistance;

						if( sprite.strafeOffset < crossDistance ) {
							sprite.strafeOffset = 0;
						}
					}
					else {
						dx -= ( crossDistance << 13 );
						sprite.strafeOffset += crossDistance;

						if( sprite.strafeOffset > -crossDistance ) {
							sprite.strafeOffset = 0;
						}
					}
				}
			}

			Sprite.stepAngle(sprite);
			Sprite.stepSpeed(sprite);

			// The new position and both hitboxes are committed only when dy is positive. Otherwise
			// the actor keeps its old position and is marked not alive for this frame.
			if( dy > 0 ) {
				// worldX/worldY hold the position with 13 fraction bits, and startX/startY are
				// whole pixels. For example, dx = 819200 gives startX 100, and 1 << 13 = 8192 is
				// one pixel.
				sprite.startX = dx >> 13;
				sprite.startY = dy >> 13;
				sprite.worldX = dx;
				sprite.worldY = dy;

				buildHitbox(sprite.outerBox, (short)27, (short)9, sprite.startX, sprite.startY, sprite.desiredAngle);
				buildHitbox(sprite.bodyBox, (short)10, (short)2, sprite.startX - Sprite.frameTable[sprite.kind][sprite.dirIndex][4],
					sprite.startY - Sprite.frameTable[sprite.kind][sprite.dirIndex][5], sprite.desiredAngle );
				return;
			}
			sprite.alive = false;
		}

	}


	/**
	 * Checks if the hitbox centre of sprite1 lies inside the hitbox
	 * of sprite2.
	 */
	public static final boolean isOverlapping( Sprite sprite1, Sprite sprite2 ) {
		// Only the midpoint of sprite1's first two corners is tested, so the result is not
		// symmetric, and update tests both orders.
		return(pointInBox((short)(sprite1.outerBox[0] + sprite1.outerBox[2] >> 1),
			(short)(sprite1.outerBox[1] + sprite1.outerBox[3] >> 1), sprite2.outerBox,
			sprite2.desiredAngle));
	}


	/**
	 * Checks a point to see if it is inside any enemy's hitbox.
	 *
	 * RETURN: whether an enemy occupies the point
	 */
	public static final boolean isOccupied( short x, short y ) {
		// Every slot is tested, including the caller's own actor.
		for( int s = 0; s < 11; s++ ) {
			if( LevelMap.turrets[s] == null ) {
				continue;
			}

			if( pointInBox(x, y, LevelMap.turrets[s].outerBox, LevelMap.turrets[s].desiredAngle ) ) {
				return true;
			}
		}
		return false;
	}


	/** Fills an 8-number XY corner array for a hitbox centred on dx/dy at the given angle. */
	public static final void buildHitbox( short[] box, short xWide, short yTall, int dx, int dy, short angle ) {
		// Corners are stored as x,y pairs in box[0..7]. At 90 degrees and unlisted angles, the box
		// is axis-aligned, 2*yTall+6 wide and 2*xWide tall. The outer box (27, 9) at (100, 200)
		// spans x 88..112 and y 173..227. Angles 0 and 180 swap the two spans.
		switch( angle ) {
		case 0:
			box[2] = (short)( dx - xWide );
			box[3] = (short)( dy - yTall - 3 );
			box[4] = (short)( box[2] + ( xWide << 1 ) );
			box[5] = box[3];
			box[6] = box[4];
			box[7] = (short)( box[5] + ( yTall << 1 ) + 6 );
			box[0] = box[2];
			box[1] = box[7];
			break;
		case 45:
			box[0] = (short)( dx - xWide );
			box[1] = (short)( dy - yTall );
			box[2] = (short)( dx - yTall );
			box[3] = (short)( dy - xWide );
			box[4] = (short)( dx + xWide );
			box[5] = (short)( dy + yTall );
			box[6] = (short)( dx + yTall );
			box[7] = (short)( dy + xWide );
			break;
		case 135:
			box[0] = (short)( dx + yTall );
			box[1] = (short)( dy - xWide );
			box[2] = (short)( dx + xWide );
			box[3] = (short)( dy - yTall );
			box[4] = (short)( dx - yTall );
			box[5] = (short)( dy + xWide );
			box[6] = (short)( dx - xWide );
			box[7] = (short)( dy + yTall );
			break;
		case 180:
			box[6] = (short)( dx - xWide );
			box[7] = (short)( dy - yTall - 3 );
			box[0] = (short)( box[6] + ( xWide << 1 ) );
			box[1] = box[7];
			box[2] = box[0];
			box[3] = (short)( box[1] + ( yTall << 1 ) + 6 );
			box[4] = box[6];
			box[5] = box[3];
			break;
		default:
			box[0] = (short)( dx - yTall - 3 );
			box[1] = (short)( dy - xWide );
			box[2] = (short)( box[0] + ( yTall << 1 ) + 6 );
			box[3] = box[1];
			box[4] = box[2];
			box[5] = (short)( box[3] + ( xWide << 1 ) );
			box[6] = box[0];
			box[7] = box[5];
			break;
		}
	}


	/** Tests whether a point lies inside a hitbox built by buildHitbox(). */
	public static final boolean pointInBox( short x, short y, short[] box, short angle ) {
		boolean touching = false;
		switch( angle ) {
		case 180:
			if( x > box[6] && x < box[2]
				&& y > box[1] && y < box[5] )  {
				touching = true;
			}
			break;
		case 45: case 135:
			// flip the sign for 45 degrees
			int mi;
			short m1, m2, m3, m4, m5, m6, m7, m8;
			if( angle == 135 ) {
				mi = 1;
			}
			else {
				mi = -1;
			}
			// For 135 the differences keep their sign and for 45 they are negated, so one set of
			// inequalities serves both orientations.
			m1 = (short)( ( x - box[0] ) * mi );
			m3 = (short)( ( y - box[1] ) * mi );
			m2 = (short)( ( x - box[2] ) * mi );
			m4 = (short)( ( y - box[3] ) * mi );
			m5 = (short)( ( x - box[4] ) * mi );
			m7 = (short)( ( y - box[5] ) * mi );
			m6 = (short)( ( x - box[6] ) * mi );
			m8 = (short)( ( y - box[7] ) * mi );

			// test the point against the four diagonal edges
			if( m1 < m3 && m5 > m7 && m2 < -m4 && m6 > -m8 ) {
				touching = true;
			}
			break;
		case 90: case 0:
		default:
			// Edges are excluded, so a point exactly on a side is outside.
			if( x > box[0] && x < box[4]
				&& y > box[3] && y < box[7] ) {
				touching = true;
			}
			break;
		}

		return touching;
	}


	/**
	 * Picks one of four diagonal directions from the relative
	 * position of two points.
	 *
	 * RETURNS: 45, 135, 225 or 315
	 */
	public static final short directionTo( int goalX, int goalY, int originX, int originY ) {

		// Ties count as not greater, so equal points give 45.
		if( originX > goalX ) {
			if( originY > goalY ) {
				return 225;
			}
			return 135;
		}
		if( originY > goalY ) {
			return 315;
		}
		return 45;
	}


	/**
	 * Tests a point of the player's car against all visible enemies and
	 * knocks back the one that is hit.
	 *
	 * @return   sprite under the point, or null
	 */
	public static final Sprite findHitActor( Player2 plr, int pointX, int pointY ) {

		for( short s = 0; s < 11; s++ ) {
			// Only actors near the screen (alive) can be hit.
			if( LevelMap.turrets[s] == null || !LevelMap.turrets[s].alive ) {
				continue;
			}

			Sprite sprite = LevelMap.turrets[s];

			if( pointInBox((short)pointX, (short)pointY, sprite.bodyBox, sprite.desiredAngle) ) {
				sprite.bumped = true;
				sprite.pushAngle = directionTo(plr.startX, plr.startY, sprite.startX, sprite.startY );
				// The push is always at least 128 backwards. A player speed of -400 gives -200,
				// and -100 gives -50, which is raised to -128.
				sprite.pushSpeed = (short)( 0 - Math.abs(plr.speed >> 1) );

				// push back at least 128
				if( Math.abs(sprite.pushSpeed) < 128 ) {
					sprite.pushSpeed = -128;
				}

				sprite.linkedSprite = null;

				if(sprite.aiState != 2) {
					sprite.paused = true;
				}
				// the player slides off a state-2 actor
				else {
					plr.sliding = true;
					// Division truncates before the shift. A speed of -400 gives -12 << 4 = -192,
					// stored as 192, then negated if the actor is left of the player.
					Player2.slideVelocity = (short) Math.abs( plr.speed / 32 << 4 );
					Player2.slideLimit = 30;

					if( sprite.startX < plr.startX ) {
						Player2.slideVelocity = (short)( 0 - Player2.slideVelocity );
					}
				}
				return sprite;
			}
			// Actors after the one hit keep their earlier bumped flag, since the loop returns at
			// the first hit.
			sprite.bumped = false;
		}
		return null;
	}


	/**
	 * Spawns enemies on the current row's path tiles just above and
	 * below the visible area, weighted by the allowance of each tile,
	 * and removes stuck enemies far outside the screen.
	 */
	public static final void balanceSpawns(){
		short currentRow = ((short)( LevelMap.startRow));
		if( LevelMap.pathTiles[currentRow] == null ) {
			return;
		}

		byte zAllow = 0, zTotal = 0, zc = 0, zt = 0;
		short centerY = (short)( GameCanvas.camY + GameCanvas.camBottom >> 1 );

		// count enemies above and below the screen centre
		for( short s = 0; s < 11; s++ ) {
			if( LevelMap.turrets[s] == null ) {
				continue;
			}

			// Enemies exactly on the centre line count as above (zc).
			if( ((Sprite)LevelMap.turrets[s]).startY > centerY ) {
				zt++;
			}
			else {
				zc++;
			}
		}

		short rSpawnX = -1, rSpawnY = -1, sSpawnX = -1, sSpawnY = -1;
		boolean rFound = false, sFound = false;

		// collect the allowances and spawn points above and below the screen,
		// preferring tiles within the horizontal view
		for( short s = 0; s < 5; s++ ) {
			// A row holds at most 5 path tiles, and the first null ends the list.
			if( LevelMap.pathTiles[currentRow][s] == null ) {
				break;
			}

			short xx = (short)( LevelMap.pathTiles[currentRow][s][0] + 12 );
			short yy = (short)( LevelMap.pathTiles[currentRow][s][1] + 12 );

			if( yy > GameCanvas.camY - 144
				&& yy < GameCanvas.camY - 24 ) {

				if( xx > GameCanvas.camX - 96 && xx < GameCanvas.camRight + 96 ) {
					rFound = true;
					// rFound is set before the test below, so an in-view tile is added once. After
					// the first in-view tile, out-of-view tiles are no longer added. The spawn
					// point ends as the last in-view tile, or the last tile if none is in view.
					zAllow +=  LevelMap.pathTiles[currentRow][s][2];
					rSpawnX = xx;
					rSpawnY = yy;
				}
				if(!rFound) {
					zAllow +=  LevelMap.pathTiles[currentRow][s][2];
					rSpawnX = xx;
					rSpawnY = yy;
				}
			}
			if( yy > GameCanvas.camBottom + 24
				&& yy < GameCanvas.camBottom + 144 ) {

				if( xx > GameCanvas.camX - 96 && xx < GameCanvas.camRight + 96 ) {
					sFound = true;
					zTotal +=  LevelMap.pathTiles[currentRow][s][2];
					sSpawnX = xx;
					sSpawnY = yy;
				}
				if(!sFound) {
					zTotal +=  LevelMap.pathTiles[currentRow][s][2];
					sSpawnX = xx;
					sSpawnY = yy;
				}
			}
		}

		// too many below: remove one state-3 enemy far below the screen
		if( zTotal < zt ) {
			// Slot 0 is never removed here, and at most one enemy is removed per call on each
			// side.
			for( byte s = 1; s < 11; s++ ) {
				if( LevelMap.turrets[s] == null || LevelMap.turrets[s].aiState != 3 ) {
					continue;
				}

				if( LevelMap.turrets[s].startY > GameCanvas.camBottom + 144 ) {
					LevelMap.turrets[s] = null;
					LevelMap.spawnIndex--;
					zt--;
					break;
				}
			}
		}

		// too many above: remove one state-3 enemy far above the screen
		if( zAllow < zc ) {
			for( byte s = 1; s < 11; s++ ) {
				if( LevelMap.turrets[s] == null || LevelMap.turrets[s].aiState != 3 ) {
					continue;
				}

				if( LevelMap.turrets[s].startY < GameCanvas.camY - 144 ) {
					LevelMap.turrets[s] = null;
					LevelMap.spawnIndex--;
					zc--;
					break;
				}
			}
		}

		// Once the allowances sum past 10, both become 20, so spawning is then limited only by the
		// total of 10 enemies. The removals above still used the real sums.
		if( zAllow + zTotal > 10 ) {
			zAllow = 20;
			zTotal = 20;
		}

		// spawn above if under the allowance and fewer than 10 enemies
		if( rSpawnX != -1 ) {
			if( zAllow > zc && zc + zt < 10 ) {
				spawnAt( rSpawnX, rSpawnY );
				zc++;
			}
		}

		// spawn below if under the allowance and fewer than 10 enemies
		if( sSpawnX != -1 ) {
			if( zTotal > zt && zc + zt < 10 ) {
				spawnAt( sSpawnX, sSpawnY );
			}
		}
	}


	/**
	 * Actually perform a spawn.
	 * @param desiredX
	 * @param desiredY
	 */
	public static final void spawnAt( short desiredX, short desiredY ) {
		// Slot 0 is never filled here. The search has no upper bound. balanceSpawns only calls
		// this while fewer than 10 of the 11 slots are counted, which leaves a free slot from 1
		// upward.
		byte availableTurret = 1;

		// find empty index
		for( ; LevelMap.turrets[availableTurret] != null; availableTurret++ ) {
		}

		// generate a number from 0 to 100
		final byte rand = (byte)( Math.abs(random.nextInt()
			+ GameCanvas.frameTimeMillis) % 101 );
		// rand is 0..100, so the weights give categories 0 to 3 chances of 30, 20, 35 and 16 in
		// 101. If the sum wraps to Integer.MIN_VALUE, Math.abs stays negative, rand is negative
		// and category 0 is chosen.
		byte weightedCategory;
		if( rand < spawnWeights[0] ) {
			weightedCategory = 0;
		}
		else if( rand < spawnWeights[1] ) {
			weightedCategory = 1;
		}
		else if( rand < spawnWeights[2] ) {
			weightedCategory = 2;
		}
		else {
			weightedCategory = 3;
		}

		// move right until the spot is free
		final short originalX = desiredX;

		while( isOccupied(desiredX, desiredY) ) {
			desiredX += 24;
		}

		// try one tile lower
		if( !LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(desiredX, desiredY))) ) {
			// The row below is tried only when the tile at the free spot fails isBlockingTile,
			// starting again from the original X.
			desiredY += 24;
			desiredX = originalX;

			while( isOccupied(desiredX, desiredY) ) {
				desiredX += 24;
			}
		}

		// The actor is placed only if the final tile passes isBlockingTile. Otherwise nothing
		// spawns and spawnIndex is unchanged.
		if( LevelMap.isBlockingTile(LevelMap.getTileAt(LevelMap.toTileCode(desiredX, desiredY))) ) {
			LevelMap.turrets[availableTurret] = createActor(weightedCategory, desiredX, desiredY,(short)90);
			LevelMap.spawnIndex++;
		}
	}


	public static final Sprite createActor( byte weightedCategory, short xx, short yy, short angle ){
		byte chosenType = spawnTable[weightedCategory][0];
		final Sprite actor = new Sprite((byte)( chosenType + 1), LevelMap.tileCategories[chosenType],
			xx, yy, (byte)0, (byte)0, (byte)3, (short)10, (short)20 );

		// random offset of 0, -32 or -64
		short jitter = (short)( (random.nextInt() % 2 - 1) * 32 );

		// Row speeds are scaled by 32, and jitter is added here and again to targetSpeed. Row 0
		// (-7) with jitter -32 gives topSpeed -256 and a starting speed of -288.
		actor.topSpeed = (short)( spawnTable[weightedCategory][1] * 32 + jitter );

		actor.targetSpeed = (short)( actor.topSpeed + jitter );
		actor.speed = actor.targetSpeed;

		actor.turnSpeed = spawnTable[weightedCategory][2];
		actor.turnStep = actor.turnSpeed;
		actor.acceleration = spawnTable[weightedCategory][3];
		actor.braking = spawnTable[weightedCategory][4];

		actor.currentAngle = angle;
		actor.desiredAngle = actor.currentAngle;
		actor.dirIndex = Sprite.toDirection(actor.currentAngle);

		return actor;
	}


}
