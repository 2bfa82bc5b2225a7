package com.zenrotec.coppercubeplayer;

/**
 * Game AI state machine driven by animateNode: idle, scanning for targets, walking, attacking, or
 * dead.
 */
public class AnimatorGameAI extends Animator {

	public int AIType; 							// 0 = does nothing by default. 1 = waits until player is near and attacks him directly. 2 = randomly walks around and attacks player 3 = follows fixed route and attacks player
	public float MovementSpeed; 				// Movement speed in units per second
	public TriangleSelector World;  			// The triangle selector to check for line of sight collisions.
	public float ActivationRadius; 				// Radius in which the AI scans for attack targets
	public boolean CanFly; 						// If set to false, the ai will move around on the plane of its starting position/height
	public int Health; 							// Health of this enemy
	public int PatrolRadius;					// Max distance an AI can walk away from its starting position while it is randomly walking around
	public int RotationSpeedMs;					// Time used to rotate the object
	public Vect3dF AdditionalRotationForLooking;// Additional rotation applied when facing the target
	public String Tags; 						// Some tags assigned, currently only used for distinguish from friend or foe
	public String AttacksAIWithTags; 			// Name of the tags an AI atacks when it finds an object with this tag
	public String StandAnimation;
	public String WalkAnimation;
	public String DieAnimation; 
	public String AttackAnimation;
	public int PathIdToFollow; 					// Path scene node id to follow
	public int PatrolWaitTimeMs; 				// Time to wait before starting a new random patrol walk

	public ActionHandler ActionHandlerOnActivate; 
	public ActionHandler ActionHandlerOnAttack;
	public ActionHandler ActionHandlerOnHit;
	public ActionHandler ActionHandlerOnDie;
	
	private SceneManager TheSceneManager;
	private int CurrentCommand; 							// Current AI command for behavior.
	private Vect3dF BeginPositionWhenStartingCurrentCommand; 	// Position when the current command was started.
	private int CurrentCommandStartTime; 					// Current command start time in ms.
	private int CurrentCommandTicksDone; 					// Current command ticks done.
	private int CurrentCommandExpectedTickCount; 			// Expected time ticks to finish the current command.
	private Vect3dF CurrentCommandTargetPos; 				// Position where the current command should be executed
	private boolean AttackCommandExecuted; 					// Set to true when the attack command was already executed once.
	private Vect3dF StartPositionOfActor; 					// Starting position of actor, set on startup.
	private int NextAttackTargetScanTime;					// Next scanning for attack target node time if AttackAIWithTag is set
	private boolean Activated; 								// Did this AI already get activated?
	private boolean CurrentlyShooting; 						// Is currently shooting, set while the attack action handler is executed.
	private Line3D CurrentlyShootingLine = new Line3D(); 	// Line from this node to the last attack target
	private SceneNode HandleCurrentCommandTargetNode;		// Target node of the current command
	private SceneNode TheObject;							// Current scene node this animator is attached to.
	private int LastTime; 									// Last time called
	private int LastPatrolStartTime; 						// When having patrol radius, this is the last time we started walking around.
	private int NextPathPointToGoTo; 						// When following a route path with the AI, this is how far we are on the way through the path nodes

	private static final int EAT_STAND = 0;
	private static final int EAT_WALK = 1;
	private static final int EAT_ATTACK = 2;
	private static final int EAT_DIE = 3;

	private static final int EMT_DO_NOTHING = 0;
	private static final int EMT_STAND_STILL = 1;
	private static final int EMT_RANDOMLY_PATROL = 2;
	private static final int EMT_FOLLOW_PATH_ROUTE = 3;	

	/**
	 * CurrentCommand takes EMT_DO_NOTHING together with these three as its values, so those four
	 * values must stay distinct.
	 */
	private static final int EMT_PLAYER = 0;
	private static final int EMT_REACH_POSITION = 1;
	private static final int EMT_ATTACK_ITEM = 2;
	private static final int EMT_DIE_AND_STOP = 3;



	public AnimatorGameAI(SceneManager theSceneManager) {
		AIType = 0;
		MovementSpeed = 0;
		ActivationRadius = 0;
		CanFly = false;
		Health = 100;
		PatrolRadius = 100;
		CurrentlyShooting = false;
		CurrentlyShootingLine = new Line3D();
		NearestSceneNodeFromAIAnimator_NodeOut = null;
		NearestSceneNodeFromAIAnimator_maxDistance = 0;

		TheSceneManager = theSceneManager;
		CurrentCommand =  EMT_DO_NOTHING;
		NextAttackTargetScanTime = 0;
		Activated = false;
		CurrentlyShooting = false;
		// -1 means no path to follow.
		PathIdToFollow = -1;
		PatrolWaitTimeMs = 3000;
		NextPathPointToGoTo = 0;
	}

	
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId)
	{
		// Only the configuration is copied. The clone starts unactivated, with EMT_DO_NOTHING and
		// no captured start position.
		AnimatorGameAI n = new AnimatorGameAI(TheSceneManager);

		n.AIType = AIType;
		n.MovementSpeed = MovementSpeed;
		n.ActivationRadius = ActivationRadius;
		n.CanFly = CanFly;
		n.Health = Health;
		n.Tags = Tags;
		n.AttacksAIWithTags = AttacksAIWithTags;
		n.PatrolRadius = PatrolRadius;
		n.RotationSpeedMs = RotationSpeedMs;
		n.AdditionalRotationForLooking = (AdditionalRotationForLooking != null) ? AdditionalRotationForLooking.clone() : null;
		n.StandAnimation = StandAnimation;
		n.WalkAnimation = WalkAnimation; 
		n.DieAnimation = DieAnimation;
		n.AttackAnimation = AttackAnimation;
		n.PathIdToFollow = PathIdToFollow;
		n.PatrolWaitTimeMs = PatrolWaitTimeMs;
		n.World = World;

		n.ActionHandlerOnAttack = (ActionHandlerOnAttack != null) ? ActionHandlerOnAttack.createClone(oldNodeId, newNodeId) : null;
		n.ActionHandlerOnActivate = (ActionHandlerOnActivate != null) ? ActionHandlerOnActivate.createClone(oldNodeId, newNodeId) : null;
		n.ActionHandlerOnHit = (ActionHandlerOnHit != null) ? ActionHandlerOnHit.createClone(oldNodeId, newNodeId) : null;
		n.ActionHandlerOnDie = (ActionHandlerOnDie != null) ? ActionHandlerOnDie.createClone(oldNodeId, newNodeId) : null;

		return n;
	}



	public boolean animateNode(SceneNode node, int timeMs) {

		boolean ret = false;

		if (node == null || TheSceneManager == null)
			return false;

		int elapsedTime = timeMs - LastTime;
		// Caps the step, so after a long pause a walker advances at most 150 ms of movement. At
		// speed 100 that is 15 units.
		if (elapsedTime > 150)
			elapsedTime = 150; // limit the time step per call
		LastTime = timeMs;

		// The start position is captured on the first call or when the animator moves to another
		// node. Patrol targets are offset from it.
		if (TheObject != node)
		{
			TheObject = node;
			node.updateAbsolutePosition();
			StartPositionOfActor = node.getAbsolutePosition();
		}

		Vect3dF pos = node.getAbsolutePosition();

		switch (CurrentCommand) {
		case EMT_DO_NOTHING:
			{
				// searching for enemy

				switch (AIType)
				{
				case EMT_STAND_STILL:
				case EMT_RANDOMLY_PATROL:
				case EMT_FOLLOW_PATH_ROUTE:
				{
					SceneNode attackTarget = scanForAttackTargetIfNeeded(timeMs, pos);
					if (attackTarget != null)
					{
						float attackDistance = getAttackDistanceFromWeapon();

						// The activate handler runs only on the first target ever found, because
						// Activated is never reset.
						if (!Activated)
						{
							if (ActionHandlerOnActivate != null)
								ActionHandlerOnActivate.execute(node);
						}

						Activated = true;

						// A target that is in range but not visible is approached instead of
						// attacked.
						if (attackTarget.getAbsolutePosition().getDistanceFrom(pos) < attackDistance)
						{
							// check if we can shoot him

							if (isNodeVisibleFromNode(attackTarget, node))
							{
								// The shooting line is set before attackTarget so the attack
								// handler can read it via getCurrentlyShootingLine().
								CurrentlyShootingLine.start = node.getTransformedBoundingBox().getCenter();
								CurrentlyShootingLine.end = attackTarget.getTransformedBoundingBox().getCenter();

								attackTarget(node, attackTarget, attackTarget.getAbsolutePosition(),  pos, timeMs);
							}
							else
							{
								// walk to him
								moveToTarget(node, attackTarget.getAbsolutePosition(), pos, timeMs);
							}
						}
						else
						{	
							// walk to other

							moveToTarget(node, attackTarget.getAbsolutePosition(), pos, timeMs);
						}

						ret = true;
					}
					else
					{
						// patrol

						if (AIType == EMT_RANDOMLY_PATROL || AIType == EMT_FOLLOW_PATH_ROUTE)
						{
							// if patrol wait time is activated and not timed out, then don't start new patrol
							if (LastPatrolStartTime != 0 && timeMs <= LastPatrolStartTime + PatrolWaitTimeMs)
								return ret;


							float characterWidth = getCharacterWidth(node);

							// compute a target position to go

							Vect3dF targetPos = null;

							if (AIType == EMT_FOLLOW_PATH_ROUTE) // follow path
							{										
								SceneNode n = (PathIdToFollow != -1 && TheSceneManager != null) ? TheSceneManager.getSceneNodeFromId(PathIdToFollow) : null;

								if (n != null && n instanceof FlacePathSceneNode)
								{
									FlacePathSceneNode pn = (FlacePathSceneNode) n;

									// Wraps back to the first path point once the end is passed.
									// The index advances even when the path node is not found.
									if (NextPathPointToGoTo >= pn.getPathNodeCount())
										NextPathPointToGoTo = 0;

									targetPos = pn.getPathNodePosition(NextPathPointToGoTo);
								}

								NextPathPointToGoTo++;
							}
							else // random patrol
							{
								float maxWalkRadius = PatrolRadius;
								// Only random patrol sets LastPatrolStartTime, so path following
								// never waits between path points.
								LastPatrolStartTime = timeMs; // and now start waiting until next patrol start
								// Each axis offset lies in [-0.5, 0.5) times PatrolRadius, so a
								// radius of 100 keeps the target within 50 units per axis of the
								// start position.
								targetPos = new Vect3dF(((float)Math.random()-0.5f)*maxWalkRadius, ((float)Math.random()-0.5f)*maxWalkRadius, ((float)Math.random()-0.5f)*maxWalkRadius);
								targetPos.addToThis(StartPositionOfActor);

								if (!CanFly)
									targetPos.Y = StartPositionOfActor.Y;
							}

							// if there is no target or we are already at the target, then don't walk there

							if (targetPos == null || targetPos.substract(pos).getLength() < characterWidth)
								return ret;

							moveToTarget(node, targetPos, pos, timeMs);
							ret = true;
						}
					}
				} break;
				}
			} break;


		case EMT_REACH_POSITION:
			{
				// we are walking somewhere, hopefully towards the target
				float characterWidth = getCharacterWidth(node);

				// The destination counts as reached once it is within the horizontal bounding-box
				// width.
				if (CurrentCommandTargetPos.substract(pos).getLength() < characterWidth)
				{
					// we have reached the destination
					CurrentCommand = EMT_DO_NOTHING;
					setAnimation(node, EAT_STAND);
					ret = true;
				}
				else
				{
					// we are walking, do some checks

					if (CurrentCommandTicksDone > 2)
					{
						// check if we are walking too slow

						float speed = (float)CurrentCommandTicksDone * (MovementSpeed / 1000.0f);

						// Blocked check: the distance actually covered, times 1.2, is compared
						// with the distance expected from the ticks walked. At MovementSpeed 100
						// and 600 ticks, 60 units are expected, so moving less than 50 units ends
						// the walk.
						if (BeginPositionWhenStartingCurrentCommand.substract(pos).getLength() * 1.2 < speed)
						{
							// we are probably blocked by an obstacle, don't move anymore
							CurrentCommand = EMT_DO_NOTHING;
							setAnimation(node, EAT_STAND);
							return animateRotation(node, timeMs-CurrentCommandStartTime, CurrentCommandTargetPos.substract(pos), RotationSpeedMs);
						}
					}

					// let the character walk

					CurrentCommandTicksDone += elapsedTime;

					Vect3dF walk = CurrentCommandTargetPos.substract(pos);
					walk.setLength((MovementSpeed / 1000.0f) * (float)elapsedTime);

					if (CanFly == false) // if cannot fly, then stay on the current y-level
						walk.Y = 0.0f;

					node.Pos.addToThis(walk);

					// animate the rotation
					return animateRotation(node, timeMs-CurrentCommandStartTime, CurrentCommandTargetPos.substract(pos), RotationSpeedMs);
				}

			} break;

		case EMT_ATTACK_ITEM: 
			{
				// aiming

				CurrentCommandTicksDone += elapsedTime;

				// The attack handler fires only once per attack, once more than half the expected
				// time has passed. With the 500 ms default it fires after 250 ms, and the command
				// ends after 500 ms.
				if (!AttackCommandExecuted && CurrentCommandTicksDone > CurrentCommandExpectedTickCount / 2)
				{
					// now shoot

					CurrentlyShooting = true;

					if (ActionHandlerOnAttack != null)
						ActionHandlerOnAttack.execute(node);					

					CurrentlyShooting = false;

					AttackCommandExecuted = true;
					ret = true;
				}

				if (CurrentCommandTicksDone > CurrentCommandExpectedTickCount)
				{
					// done shooting

					CurrentCommand = EMT_DO_NOTHING;
				}
				else
				{
					// do rotation for aiming at the enemy
					return animateRotation(node, timeMs-CurrentCommandStartTime, CurrentCommandTargetPos.substract(pos), Math.min(RotationSpeedMs, CurrentCommandExpectedTickCount));
				}

			} break;


		case EMT_DIE_AND_STOP:
			{
				// doing nothing
			} break;
		}

		return ret;
	}



	private boolean animateRotation(SceneNode objectToRotate, int time, Vect3dF rel, int rotationSpeedMs)
	{
		if (objectToRotate == null)
			return false;

		// nodes of this type are not rotated
		if (objectToRotate.Type == 1835098982)
			return false;

		if (CanFly == false) // if cannot fly, then face always horizontally
			rel.Y = 0.0f;

		Matrix4 rr = new Matrix4();
		rr.setRotationDegrees(rel.getHorizontalAngle());
		Matrix4 add = new Matrix4();
		add.setRotationDegrees(AdditionalRotationForLooking);
		rr = rr.multiply(add);

		Vect3dF newRotation = rr.getRotationDegrees();

		Vect3dF old = objectToRotate.Rot.clone();

		// now set rotation

		float rotationPart = (float)Math.min(time, rotationSpeedMs) / rotationSpeedMs;
		rotationPart = Core.clamp(rotationPart, 0.0f, 1.0f);

		// degrees to radians
		newRotation.multiplyThisWithScal(Core.DEGTORAD);
		old.multiplyThisWithScal(Core.DEGTORAD);

		Quaternion qFrom = new Quaternion();
		qFrom.setFromEuler(newRotation.X, newRotation.Y, newRotation.Z); 

		Quaternion qOld = new Quaternion();
		qOld.setFromEuler(old.X, old.Y, old.Z); 

		qOld.slerp(qOld, qFrom, rotationPart);

		qOld.toEuler(newRotation);
		// radians to degrees
		newRotation.multiplyThisWithScal(Core.RADTODEG);

		// Returns false when the rotation is unchanged, so the caller reports no update for this
		// frame.
		if (objectToRotate.Rot.equals(newRotation))
			return false;
		
		objectToRotate.Rot = newRotation;
		return true;
	}


	public void aiCommandCancel(SceneNode node)
	{
		CurrentCommand = EMT_DO_NOTHING;
		setAnimation(node, EAT_STAND);
	}

	public void moveToTarget(SceneNode node, Vect3dF targetPos, Vect3dF startPos, int timeMs) {
		CurrentCommand = EMT_REACH_POSITION; // set the walking command
		CurrentCommandTargetPos = targetPos; // pos where to walk to
		CurrentCommandStartTime = timeMs;
		BeginPositionWhenStartingCurrentCommand = startPos;
		CurrentCommandTicksDone = 0;
		CurrentCommandExpectedTickCount = 0;

		setAnimation(node, EAT_WALK);
	}

	public void attackTarget(SceneNode node, SceneNode targetNode, Vect3dF targetPos, Vect3dF startPos, int timeMs)
	{
		CurrentCommand = EMT_ATTACK_ITEM; // set the attack command
		CurrentCommandTargetPos = targetPos; // pos to attack
		CurrentCommandStartTime = timeMs;
		HandleCurrentCommandTargetNode = targetNode;
		BeginPositionWhenStartingCurrentCommand = startPos;
		CurrentCommandTicksDone = 0;
		// 500 ms is used when the attack animation yields no duration.
		CurrentCommandExpectedTickCount = 500; // at least wait this time
		AttackCommandExecuted = false;

		int animTime = setAnimation(node, EAT_ATTACK);
		if (animTime != 0)
			CurrentCommandExpectedTickCount = animTime;
	}

	private void die(SceneNode node, Vect3dF startPos, int timeMs)
	{
		CurrentCommand = EMT_DIE_AND_STOP; // set the die command
		CurrentCommandStartTime = timeMs;
		BeginPositionWhenStartingCurrentCommand = startPos;
		CurrentCommandTicksDone = 0;
		CurrentCommandExpectedTickCount = 500; // at least wait this time
		setAnimation(node, EAT_DIE);
	}


	private boolean isNodeVisibleFromNode(SceneNode node, SceneNode otherNode)
	{
		if (node == null || otherNode == null)
			return false;

		Vect3dF pos1 = node.getTransformedBoundingBox().getCenter();
		Vect3dF pos2 = otherNode.getTransformedBoundingBox().getCenter();


		// if the other node is the node this animator is attached to and it does collision,
		// move the end position away from it by its radius so the line doesn't hit its own collision.

		if (TheObject == otherNode)
		{
			FlaceMeshSceneNode tn = (otherNode instanceof FlaceMeshSceneNode) ? (FlaceMeshSceneNode)otherNode : null;
			if (tn != null && tn.DoesCollision)
			{
				float radius = tn.getBoundingBox().getExtent().getLength() * 0.5f;

				Vect3dF dir = pos1.substract(pos2);
				dir.normalize();
				// With a bounding-box extent length of 20, the end point moves 10.2 units toward
				// the first node.
				dir.multiplyThisWithScal(radius + radius * 0.02f);
				pos2.addToThis(dir);
			}
		}

		return isPositionVisibleFromPosition(pos1, pos2);
	}


	private boolean isPositionVisibleFromPosition(Vect3dF pos1, Vect3dF pos2)
	{
		// Without a World selector, every position counts as visible.
		if (World == null || TheSceneManager == null)
			return true;

		Vect3dF point = SceneCollisionManager.getCollisionPointOfWorldWithLine(World, pos1, pos2, true, true);

		return point == null;
	}


	private float NearestSceneNodeFromAIAnimator_maxDistance;
	private SceneNode NearestSceneNodeFromAIAnimator_NodeOut;



	private SceneNode scanForAttackTargetIfNeeded(int timeMs, Vect3dF myPos)
	{
		// An empty tag list or a non-positive radius disables targeting, and the AI only patrols.
		if (ActivationRadius <= 0 || TheObject == null || AttacksAIWithTags.length() == 0)
			return null; // no enemy targeting at all

		SceneManager smgr = TheSceneManager;

		if (smgr == null)
			return null;

		// only scan again when the next scan time is reached
		if (NextAttackTargetScanTime != 0 && timeMs <= NextAttackTargetScanTime)
			return null;

		NearestSceneNodeFromAIAnimator_maxDistance = ActivationRadius;
		NearestSceneNodeFromAIAnimator_NodeOut = null;

		getNearestSceneNodeFromAIAnimatorAndDistance(smgr.getRootSceneNode(), myPos, AttacksAIWithTags);

		// scan not often, in some random interval also

		NextAttackTargetScanTime = timeMs + 500 + ((int)(((float)Math.random()) * 1000.0f));

		return NearestSceneNodeFromAIAnimator_NodeOut;
	}


	private void getNearestSceneNodeFromAIAnimatorAndDistance(SceneNode node, Vect3dF myPos, String tagNameList)
	{
		if (node == null)
			return;

		// An invisible node is skipped together with its whole subtree, because the recursion
		// below is never reached.
		if (!node.Visible)
			return;

		// is this node nearer?

		float dist = myPos.getDistanceFrom(node.getAbsolutePosition());

		// The limit shrinks to each accepted distance, so only strictly nearer matching nodes
		// replace an earlier one.
		if (dist < NearestSceneNodeFromAIAnimator_maxDistance)
		{
			// check if this node has an AI animator attached

			AnimatorGameAI ga = (AnimatorGameAI)node.findAnimator(AnimatorGameAI.class);
			if (ga != null)
			{
				if (!tagNameList.equals("") && ga != this)
				{
					if (ga.isAlive())
					{
						// Matches when the whole AttacksAIWithTags string occurs anywhere within
						// the other AI's Tags.
						int a = ga.Tags.indexOf(tagNameList);
						if (a != -1) // found fitting tag
						{ 
							// this is closer, so let's take it
							NearestSceneNodeFromAIAnimator_maxDistance = dist;
							NearestSceneNodeFromAIAnimator_NodeOut = node;
						}
					}
				}	 
			}
		}

		// continue search recursive 

		for (int i=0; i<node.Children.size(); ++i)
			getNearestSceneNodeFromAIAnimatorAndDistance(node.Children.get(i), myPos, tagNameList);
	}


	private float getAttackDistanceFromWeapon()
	{
		if (ActionHandlerOnAttack != null)
		{
			ActionShoot shoot = (ActionShoot)ActionHandlerOnAttack.findAction(ActionShoot.class);
			if (shoot != null)
			{
				return shoot.getWeaponRange();
			}
		}

		// Range used when the attack handler contains no ActionShoot.
		return 1000.0f;
	}


	private float getCharacterWidth(SceneNode node)
	{
		// Fallback width when no node is given.
		if (node == null)
			return 10.0f;

		// Only X and Z count. An extent of (3, 10, 4) gives a width of 5.
		Vect3dF xWidthVector = node.getTransformedBoundingBox().getExtent();
		xWidthVector.Y = 0.0f;
		return xWidthVector.getLength();
	}



	private String getAnimationNameFromType(int eat)
	{
		String anim = "";

		switch (eat)
		{
		case EAT_STAND:
			{
				anim = StandAnimation; 
			}break;

		case EAT_WALK:
			{
				anim = WalkAnimation;
			}break;

		case EAT_DIE:
			{
				anim = DieAnimation;
			}break;

		case EAT_ATTACK:
			{
				anim = AttackAnimation;
			}break;

		}

		return anim;
	}


	private int setAnimation(SceneNode node, int animationType)
	{
		if (node == null)
			return 0; 

		SkinnedMesh mesh = null;
		FlaceAnimatedMeshSceneNode n = (node instanceof FlaceAnimatedMeshSceneNode) ? (FlaceAnimatedMeshSceneNode)node : null;

		if (n == null)
			return 0;

		if (n.Mesh instanceof SkinnedMesh)
			mesh = (SkinnedMesh) n.Mesh;

		if (mesh == null)
			return 0; // not an animated mesh-> no animation set, so just return 0

		// now find the animation we want to use
		NamedAnimationRange range = mesh.getNamedAnimationRangeByName(getAnimationNameFromType(animationType));

		// check if we found a range
		if (range != null)
		{
			// set all the ranges and animation speed

			n.setFrameLoop((int)range.Begin, (int)range.End);		
			if (range.FPS != 0.0f)
				n.setAnimationSpeed(range.FPS);
			
			// loop mode

			n.setLoopMode((animationType == EAT_WALK || animationType == EAT_STAND) ? true : false);
			
			// return animation duration

			return (int)((range.End - range.Begin) * range.FPS * 1000.0f);
		}
		else
		{
			// play default animation

			n.setFrameLoop(1,1);
			n.setLoopMode(false);
		}

		// 0 means no duration is known, and attackTarget then keeps its 500 ms default.
		return 0;
	}



	public boolean isCurrentlyShooting()
	{
		return CurrentlyShooting;
	}


	public Line3D getCurrentlyShootingLine()
	{
		return CurrentlyShootingLine;
	}


	public boolean isAlive()
	{
		return Health > 0;
	}


	public void OnHit(int points, SceneNode node)
	{
		if (node == null)
			return;

		// Health is clamped at 0 below, so the die handler runs at most once.
		if (Health == 0)
			return; // not alive anymore

		Health -= points;

		if (Health < 0)
			Health = 0;

		if (Health == 0)
		{
			// die now

			if (ActionHandlerOnDie != null)
				ActionHandlerOnDie.execute(node);

			// The die handler runs before the state switches to EMT_DIE_AND_STOP, which ignores
			// all further animation ticks.
			die(node, node.getAbsolutePosition(), 0);
		}
		else
		{
			if (ActionHandlerOnHit != null)
				ActionHandlerOnHit.execute(node);
		}
	}


	public Action findAction(Class<?> clazz)
	{
		// Handlers are searched in the order attack, activate, hit, die. The first match wins.
		if (ActionHandlerOnAttack != null)
		{
			Action n = ActionHandlerOnAttack.findAction(clazz);
			if (n != null)
				return n;
		}

		if (ActionHandlerOnActivate != null)
		{
			Action n = ActionHandlerOnActivate.findAction(clazz);
			if (n != null)
				return n;
		}

		if (ActionHandlerOnHit != null)
		{
			Action n = ActionHandlerOnHit.findAction(clazz);
			if (n != null)
				return n;
		}

		if (ActionHandlerOnDie != null)
		{
			Action n = ActionHandlerOnDie.findAction(clazz);
			if (n != null)
				return n;
		}

		return null;
	}

}
