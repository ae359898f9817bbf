/*
 * Simulates and draws the game world's moving and animated objects. Positions are in 1/256-pixel
 * fixed point and angles are 16-bit. Entities live in four static Vectors: active and dormant hold
 * typed, colliding objects, and effect and remains hold untyped animations. The low byte of state
 * names the entity's list, and the high byte carries pending removal or promotion flags that
 * removeMarked applies after tickAll has updated every list. initLists must run before any entity
 * is built, and world must be set before any geometry call. update hands each entity to a scripted
 * mover or a physics mover, and all of them commit motion through tryMove, whose tile and entity
 * checks record a shared contact point that applyImpulse then uses.
 */
import java.util.Vector;

public class Entity {
    /**
     * Animation table: shape[0] and shape[1] are draw offsets, followed by (frame, duration in ms)
     * pairs from index 2; a frame value of -1 ends the animation.
     */
    short[] shape;
    public int health;
    /**
     * Shared timer; while it is positive, wanderers flee from panicX, panicY. addPanicTime caps it
     * at 10000.
     */
    static int panicTime;
    static int panicX;
    static Vector remainsList;
    /**
     * Angle of the hit that brought health to 0; death debris is oriented from it.
     */
    int deathCause;
    int frameIndex;
    public int cellY;
    int frameTime;
    int variant;
    public int angle;
    public int posX;
    /**
     * Set by isSolidAt: -1 before a test, then 0 when the hit should bounce the y velocity and 1
     * when it should bounce the x velocity.
     */
    int hitSide;
    public int prevX;
    static Vector activeList;
    public int destAngle;
    public int angularVel;
    static Vector dormantList;
    static int panicY;
    /**
     * Carry-over of elapsed time for applyFriction's fixed 30 ms steps.
     */
    public int slowTimer;
    public int destY;
    Entity target;
    public int duration;
    public int spawnClock;
    /**
     * Skid time left after an impact, in ms; updateVehicle counts it down.
     */
    int steerTimer;
    public int posY;
    public int lastPosY;
    /**
     * Milliseconds a projectile has flown; it retires past 3000.
     */
    int flightTime = 0;
    /**
     * Last impulse passed to applyImpulse after scaling, shared by all entities.
     */
    static int forceX;
    static int forceY;
    public int turnRate;
    /**
     * Index into type.gearSpeeds, or -666 while no gear has been chosen.
     */
    public int gear;
    public int turnDelta;
    /**
     * Low byte: 0 means unlisted, 1 means active, 2, 3, 4, 5 and 9 mean dormant with a scripted
     * mover, 7 means effect, and 8 means remains. High byte: 0x100 means remove at the next
     * removeMarked, and 0x200 means move to activeList.
     */
    int state;
    public int destX;
    public int elapsed;
    static Vector effectList;
    public int velY;
    public int lastPosX;
    static GameCanvas world;
    int owner;
    public int spawnInterval;
    public int velX;
    public int startX;
    public int startY;
    public int startAngle;
    public int prevY;
    public int cellX;
    Stage type;
    /**
     * Contact point of the last successful inQuad or isSolidAt test by any entity, used as the
     * point where collision impulses act.
     */
    static int lastX;
    static short _sqrt_table[];
    /**
     * Input for one update, cleared at its end; updateVehicle also reuses it as its computed
     * acceleration.
     */
    public int throttle;
    static int lastY;

    static void initLists()
    {
        activeList = new Vector();
        dormantList = new Vector();
        effectList = new Vector();
        remainsList = new Vector();
        panicTime = 0;
        panicX = 0;
        panicY = 0;
    }

    /**
     * Builds an untyped animation. true puts it in effectList with state 7, and false puts it in
     * remainsList with state 8. With type null, update only advances the animation, and drawSprite
     * centres the sprite.
     */
    public Entity(short[] shape, int x0, int y0, int heading, boolean clear_ent)
    {
        posX = x0;
        posY = y0;
        angle = heading;
        setShape(shape);
        (clear_ent ? effectList : remainsList).addElement(this);
        state = clear_ent ? 7 : 8;
    }

    /**
     * Builds a typed entity and lists it only when its spot is free. The requested state picks
     * activeList (1) or dormantList (2, 3, 4, 5, 9). Any other state, or a blocked spot, leaves
     * the object with state 0 in no list, which callers detect with state != 0. phase becomes
     * variant.
     */
    public Entity(Stage type, int x0, int y0, int heading, int state, int phase)
    {
        // Type stages[26] becomes an effect animation of its frames instead, and this object stays
        // unlisted with state 0.
        if(type == Stage.stages[26])
        {
            new Entity(type.frames, x0, y0, heading, true);
            return;
        }
        this.type = type;
        posX = x0;
        posY = y0;
        angle = heading;
        variant = phase;
        // -666 tells updateVehicle that no gear is chosen yet; the first throttle input picks one.
        gear = -666;
        health = type.maxHealth;
        setShape(type.frames);
        // A temporary state 1 makes findOverlapping search the dormant list too during the
        // placement check.
        this.state = 1;
        boolean entity_flag = false;
        int ai_buffer[] = corners();
        // Centre of the rotated footprint, the average of the four corner coordinates.
        int tx = (((ai_buffer[0] + ai_buffer[2]) + ai_buffer[4]) + ai_buffer[6]) >> 2;
        int ty = (((ai_buffer[1] + ai_buffer[3]) + ai_buffer[5]) + ai_buffer[7]) >> 2;
        for(int i0 = 0; !entity_flag && i0 < activeList.size(); i0++)
        {
            Entity ent0 = (Entity)activeList.elementAt(i0);
            // Refuses the spot when the new centre lies inside an overlapping entity, skipping
            // entities that carry only the removal flag.
            if(ent0 != this && (ent0.state & 0xff00) != 256 && overlaps(ent0) && 
               inQuad(tx, ty, ent0.corners()))
                entity_flag = true;
        }

        Entity ent0 = null;
        if(!entity_flag && !isBlocked())
        {
            if((ent0 = findOverlapping()) == null)
            {
                // enqueueActive acts only on state 0, so state is cleared first. For dormant
                // codes, enqueueDormant writes 2, and the requested code is restored below so that
                // update can dispatch on it.
                this.state = 0;
                switch(state)
                {
                case 1:
                    enqueueActive();
                    break;

                case 2:
                    enqueueDormant();
                    break;

                case 3:
                    enqueueDormant();
                    break;

                case 4:
                    enqueueDormant();
                    break;

                case 5:
                    enqueueDormant();
                    break;

                case 9:
                    enqueueDormant();
                    break;

                default:
                    return;
                }
                this.state = state;
                return;
            }
        }
        // On failed placement, a stages[28] shot spawned into another entity hits it at once, and
        // stages[10] explodes where it would have appeared.
        if(ent0 != null && type == Stage.stages[28])
            ent0.onHit(variant, heading);
        if(type == Stage.stages[10])
            explodeAt(x0, y0, 1000);
        this.state = 0;
    }

    /**
     * Applies a fixed 20 damage unless the target is immune to source kind i0. Kind 0 ignores
     * stageIndex 21 and wandering (state 4) entities. Kind 1 ignores stageIndex 25 and every
     * vehicle other than the camera target. Guard shots carry variant 1 and pass it as i0.
     */
    void onHit(int i0, int i1)
    {
        if(i0 == 0 && (type.stageIndex == 21 || state == 4))
            return;
        if(i0 == 1 && (type.stageIndex == 25 || type.moveKind == 1 && this != world.cameraTarget))
            return;
        takeDamage(20, i1);
    }

    /**
     * Writes six ints at ai[i0] to ai[i0 + 5]: position, angle, health, stage index and state, in
     * the layout restoreState reads.
     */
    void saveState(int ai[], int i0)
    {
        ai[i0 + 0] = posX;
        ai[i0 + 1] = posY;
        ai[i0 + 2] = angle;
        ai[i0 + 3] = health;
        ai[i0 + 4] = type.stageIndex;
        ai[i0 + 5] = state;
    }

    /**
     * Rebuilds through the placing constructor, so a saved spot that is now occupied or blocked
     * yields state 0 and no list. Health is set afterwards because the constructor starts it at
     * maxHealth.
     */
    static Entity restoreState(int ai[], int i0)
    {
        Entity ent0 = new Entity(Stage.stages[ai[i0 + 4]], ai[i0 + 0], ai[i0 + 1], ai[i0 + 2], ai[i0 + 5], 0);
        ent0.health = ai[i0 + 3];
        return ent0;
    }

    /**
     * The animation restarts only when the array reference changes, so mover code can call this
     * every leg without resetting a running animation. Index 2 skips the two offset entries.
     */
    public void setShape(short[] shape)
    {
        if(this.shape != shape)
        {
            frameTime = 0;
            frameIndex = 2;
            this.shape = shape;
        }
    }

    /**
     * The entity keeps updating and drawing until removeMarked takes it out.
     */
    public void markDeferred()
    {
        state |= 0x100;
    }

    boolean isActive()
    {
        return state != 0;
    }

    boolean isUnmarked()
    {
        return (state & 0xff00) == 0;
    }

    /**
     * Ignored when any flag is already set. Otherwise it leaves its list at once, and
     * removeFromLists re-adds it to activeList with state 1.
     */
    public void moveToActive()
    {
        if((state & 0xff00) != 0)
            return;
        state |= 0x200;
        removeFromLists();
    }

    boolean isIdle()
    {
        return state == 0;
    }

    public void enqueueActive()
    {
        if(state != 0)
            return;
        state = 1;
        activeList.addElement(this);
    }

    public void enqueueDormant()
    {
        state = 2;
        dormantList.addElement(this);
    }

    /**
     * Acts only on flagged entities. It removes the entity from the list named by the low byte,
     * then sets state to 0, or to 1 with a re-add to activeList when the high byte is exactly
     * 0x200. An unrecognised low byte returns with the flags still set.
     */
    void removeFromLists()
    {
        if((state & 0xff00) == 0)
        {
            return;
        } else
        {
            switch(state & 0xff)
            {
            case 1:
                activeList.removeElement(this);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                dormantList.removeElement(this);
                break;

            case 7:
                effectList.removeElement(this);
                break;

            case 8:
                remainsList.removeElement(this);
                break;

            default:
                return;
            }
            if((state & 0xff00) == 512)
            {
                state = 0;
                enqueueActive();
            } else
            {
                state = 0;
            }
            return;
        }
    }

    /**
     * Each list is walked from its end because removeFromLists deletes the current element, which
     * would shift later indices on a forward walk. Entities promoted from dormant are appended to
     * activeList after its pass, so they are not revisited.
     */
    static void removeMarked()
    {
        for(int i0 = remainsList.size() - 1; i0 >= 0; i0--)
            ((Entity)remainsList.elementAt(i0)).removeFromLists();

        for(int i0 = activeList.size() - 1; i0 >= 0; i0--)
            ((Entity)activeList.elementAt(i0)).removeFromLists();

        for(int i0 = dormantList.size() - 1; i0 >= 0; i0--)
            ((Entity)dormantList.elementAt(i0)).removeFromLists();

        for(int i0 = effectList.size() - 1; i0 >= 0; i0--)
            ((Entity)effectList.elementAt(i0)).removeFromLists();

    }

    /**
     * The loops re-read size, so entities created during an update, such as shots or debris, are
     * updated in the same tick. Input set through setThrottle and setTurnRate must be in place
     * before this call, because update clears it.
     */
    static void tickAll(long elapsed)
    {
        for(int i0 = 0; i0 < activeList.size(); i0++)
            ((Entity)activeList.elementAt(i0)).update((int)elapsed);

        for(int i0 = 0; i0 < effectList.size(); i0++)
            ((Entity)effectList.elementAt(i0)).update((int)elapsed);

        for(int i0 = 0; i0 < remainsList.size(); i0++)
            ((Entity)remainsList.elementAt(i0)).update((int)elapsed);

        for(int i0 = 0; i0 < dormantList.size(); i0++)
            ((Entity)dormantList.elementAt(i0)).update((int)elapsed);

        removeMarked();
    }

    /**
     * Draw order puts remains at the bottom and effects on top; dx and dy are the screen offset in
     * pixels.
     */
    static void drawAll(int dx, int dy)
    {
        int i0 = remainsList.size();
        for(int i1 = 0; i1 < i0; i1++)
            ((Entity)remainsList.elementAt(i1)).drawSprite(dx, dy);

        i0 = activeList.size();
        for(int i1 = 0; i1 < i0; i1++)
            ((Entity)activeList.elementAt(i1)).drawSprite(dx, dy);

        i0 = dormantList.size();
        for(int i1 = 0; i1 < i0; i1++)
            ((Entity)dormantList.elementAt(i1)).drawSprite(dx, dy);

        i0 = effectList.size();
        for(int i1 = 0; i1 < i0; i1++)
            ((Entity)effectList.elementAt(i1)).drawSprite(dx, dy);
    }

    /**
     * Returns the tile code under a fixed-point point, or 0 outside the map. Adding five tiles
     * before the division makes small negatives round down. With tileW 16, x0 = -256 gives (20224
     * >> 8) / 16 = 4, and minus 5 gives -1, which is out of bounds; -256 >> 8 divided by 16 alone
     * would give column 0.
     */
    int tileAt(int x0, int y0)
    {
        int i1 = ((x0 + world.tileW * 5 * 256) >> 8) / world.tileW;
        int i2 = ((y0 + world.tileW * 5 * 256) >> 8) / world.tileW;
        i1 -= 5;
        i2 -= 5;
        if(i1 >= 0 && i2 >= 0 && i1 < world.mapWidth && i2 < world.mapHeight)
        {
            int tile_index_raw = world.tileIndices[i1 + i2 * world.mapWidth];
            // Codes above tileLimit are reduced by it; with tileLimit 48, a raw code of 51 reads
            // as 3.
            return tile_index_raw <= world.tileLimit ? tile_index_raw : tile_index_raw - world.tileLimit;
        } else
        {
            return 0;
        }
    }

    /**
     * Linear scan that inserts after every entry whose distance from this entity is at most dist,
     * so v stays sorted nearest first and ties keep arrival order.
     */
    void insertSorted(Vector v, Entity ent, int dist)
    {
        int i0;
        for(i0 = 0; i0 < v.size() && ((Entity)v.elementAt(i0)).distanceSq(posX, posY) <= dist; i0++);
        v.insertElementAt(ent, i0);
    }

    void insertNearby(Vector l, Vector r, int limit)
    {
        int i0 = r.size();
        for(int i1 = 0; i1 < i0; i1++)
        {
            Entity ent0 = (Entity)r.elementAt(i1);
            int i2 = ent0.distanceSq(posX, posY);
            if(i2 < limit)
                insertSorted(l, ent0, i2);
        }

    }

    /**
     * i0 is a radius in pixels, matching distanceSq. Entries strictly inside it from the active
     * and dormant lists come back nearest first, including this entity at distance 0 when it is
     * listed and i0 > 0.
     */
    Vector nearbyEntities(int i0)
    {
        Vector v = new Vector();
        int i2 = i0 * i0;
        insertNearby(v, activeList, i2);
        insertNearby(v, dormantList, i2);
        return v;
    }

    /**
     * Converts the signed resource bytes to 0..255 so the entries read as unsigned.
     */
    public static void initSqrtTable()
    {
        byte chunk[] = MainMidlet.readResourceBytes(4);
        _sqrt_table = new short[chunk.length];
        for(int i = 0; i < chunk.length; i++)
            _sqrt_table[i] = (short)(chunk[i] + (chunk[i] >= 0 ? 0 : 256));

    }

    // integer square root: table lookup followed by Newton refinement
    public static int isqrt(long l0)
    {
        long l1;
        long l2;
        // Input must be non-negative, and every caller here passes a sum of squares. Below 256 the
        // table answers directly. Larger inputs are shifted right by an even count into table
        // range, and the entry is shifted by the matching amount to form a first guess.
        if(l0 < 65536L)
        {
            if(l0 < 256L)
                return _sqrt_table[(int)l0] >> 4;
            if(l0 < 4096L)
            {
                if(l0 < 1024L)
                    l2 = 1 + (_sqrt_table[(int)(l0 >> 2)] >> 3);
                else
                    l2 = 1 + (_sqrt_table[(int)(l0 >> 4)] >> 2);
            } else
            if(l0 < 16384L)
                l2 = 1 + (_sqrt_table[(int)(l0 >> 6)] >> 1);
            else
                l2 = 1 + (_sqrt_table[(int)(l0 >> 8)] >> 0);
            // The guess can be one too high, so a single decrement yields the floor.
            if(l2 * l2 > l0)
                l2--;
            return (int)l2;
        }
        if(l0 < 16777216L)
        {
            if(l0 < 1048576L)
            {
                if(l0 < 262144L)
                    l1 = _sqrt_table[(int)(l0 >> 10)] << 1;
                else
                    l1 = _sqrt_table[(int)(l0 >> 12)] << 2;
            } else
            if(l0 < 4194304L)
                l1 = _sqrt_table[(int)(l0 >> 14)] << 3;
            else
                l1 = _sqrt_table[(int)(l0 >> 16)] << 4;
            // One Newton step, l1 = (l1 + l0 / l1 + 1) / 2, refines the scaled table guess before
            // the same floor correction.
            l1 += 1L + l0 / l1;
            l1 >>= 1;
            if(l1 * l1 > l0)
                l1--;
            return (int)l1;
        }
        if(l0 < 268435456L)
        {
            if(l0 < 67108864L)
                l1 = _sqrt_table[(int)(l0 >> 18)] << 5;
            else
                l1 = _sqrt_table[(int)(l0 >> 20)] << 6;
        } else
        if(l0 < 1073741824L)
            l1 = _sqrt_table[(int)(l0 >> 22)] << 7;
        else
        if(l0 < 4294836225L)
            l1 = _sqrt_table[(int)(l0 >> 24)] << 8;
        else
            return 65535;
        // The widest range gets two Newton steps; inputs from 65535 squared (4294836225) upward
        // return the cap 65535.
        l1 += 1L + l0 / l1;
        l1 >>= 1;
        l1 += 1L + l0 / l1;
        l1 >>= 1;
        if(l1 * l1 > l0)
            l1--;
        return (int)l1;
    }

    /**
     * Returns l0*l2 + l1*l3; with the same vector passed twice it is the squared length.
     */
    static final long dot(long l0, long l1, long l2, long l3)
    {
        return l0 * l2 + l1 * l3;
    }

    /**
     * Larger of |dx| and |dy|, in whole pixels.
     */
    long chebyshevDistance(int x0, int y0)
    {
        int i0 = posX - x0;
        int i1 = posY - y0;
        if(i0 < 0)
            i0 = -i0;
        if(i1 < 0)
            i1 = -i1;
        return (i0 <= i1 ? i1 : i0) >> 8;
    }

    long distanceTo(Entity ent0)
    {
        return chebyshevDistance(ent0.posX, ent0.posY);
    }

    /**
     * Shifts to pixels before squaring, so the sum stays in int range while each axis difference
     * is below 32768 pixels: 2 * 32767 * 32767 = 2147352578.
     */
    int distanceSq(int x0, int y0)
    {
        int i0 = posX - x0 >> 8;
        int i1 = posY - y0 >> 8;
        return i0 * i0 + i1 * i1;
    }

    /**
     * Once health is 0, further hits are ignored, so deathCause and the bounty are recorded only
     * once. A stageIndex 3 entity pays its bounty only when it dies in state 3.
     */
    void takeDamage(int damage, int arrowAngle)
    {
        if(health <= 0)
            return;
        health -= damage;
        if(health <= 0)
        {
            deathCause = arrowAngle;
            health = 0;
            if(type != null && 
               (type.stageIndex != 3 || state == 3))
                world.addGold(type.bounty);
        }
    }

    void addPanicTime(int e0)
    {
        panicTime += e0;
        if(panicTime > 10000)
            panicTime = 10000;
    }

    /**
     * Applies a hit of velocity (vx, vy) at contact point (x0, y0). The excess over impactLimit
     * becomes damage, the off-centre part turns the entity, and the rest is added to its velocity
     * at unchanged magnitude.
     */
    void applyImpulse(int x0, int y0, int vx, int vy, int angle)
    {
        // Impulses are scaled to five sixths, so 600 becomes 500. Damage example: with impactLimit
        // 1000 and a scaled |vx|+|vy| of 3000, this calls takeDamage(10).
        vx = (vx * 5) / 6;
        vy = (vy * 5) / 6;
        int s0 = Math.abs(vx) + Math.abs(vy);
        int threshold = type.impactLimit;
        if(s0 > threshold)
            takeDamage((s0 - threshold) / 200, angle);
        int dx = x0 - posX;
        int dy = y0 - posY;
        forceX = vx;
        forceY = vy;
        // Starts a 300 ms skid: updateVehicle uses skidFriction and keeps part of the old velocity
        // until steerTimer runs out.
        steerTimer = 300;
        long l0 = dot(vx, vy, vx, vy);
        // A zero impulse stops here, after the damage and the skid timer are already applied.
        if((l0 = isqrt(l0)) == 0L)
            return;
        // Signed distance of the contact point from the line of the impulse through the centre,
        // that is, the lever arm.
        long l1 = cross(vx, vy, -dx, -dy) / l0;
        int i0 = vy;
        int i1 = -vx;
        // Deflects the impulse along its perpendicular (vy, -vx), in proportion to the lever arm
        // and inversely to inertia. Because the added part is perpendicular, the new length l2 is
        // at least l0 and never zero, so the rescale below cannot divide by zero.
        int i2 = (int)((i0 * l1 << 8) / (l0 * type.inertia));
        int i3 = (int)((i1 * l1 << 8) / (l0 * type.inertia));
        vx += i2;
        vy += i3;
        long l2 = dot(vx, vy, vx, vy);
        l2 = isqrt(l2);
        velX += (int)(vx * l0 / l2);
        velY += (int)(vy * l0 / l2);
        // Lever arm times impulse size, divided by inertia, is added as spin.
        turnDelta = (int)((l0 * l1 >> 8) / type.inertia + turnDelta);
    }

    /**
     * Blast damage falls off linearly to zero at two tiles. With tileW 16 and i1 1000, an entity 8
     * pixels away takes 1000 * 24 / 32 = 750. An entity whose pixel distance rounds to 0 takes
     * none.
     */
    void pushAway(int x0, int y0, Entity ent0, int i1)
    {
        int i2 = ent0.posX - x0;
        int i3 = ent0.posY - y0;
        long l0 = dot(i2, i3, i2, i3);
        l0 = isqrt(l0) >> 8;
        if(l0 != 0L)
        {
            long l1 = world.tileW * 2;
            long l2 = l1 - l0;
            if(l2 > 0L)
                ent0.takeDamage((int)(i1 * l2 / l1), 0);
        }
    }

    /**
     * Spawns an effect with a random heading, then applies pushAway to every active and dormant
     * entity. The effect goes to effectList, so the two cached list sizes stay valid.
     */
    void explodeAt(int x0, int y0, int i2)
    {
        new Entity(Stage.dataTables[30], x0, y0, MainMidlet.nextRandom(256), true);
        int i3 = activeList.size();
        for(int i4 = 0; i4 < i3; i4++)
            pushAway(x0, y0, (Entity)activeList.elementAt(i4), i2);

        i3 = dormantList.size();
        for(int i4 = 0; i4 < i3; i4++)
            pushAway(x0, y0, (Entity)dormantList.elementAt(i4), i2);

    }

    /**
     * Works in fixed 30 ms steps and carries the leftover in slowTimer. Starting at 0, a 50 ms
     * call runs steps at 50 and 20 and leaves -10; the next 50 ms call runs at 40 and 10 and
     * leaves -20. Each step removes i3/65536 of the velocity and of turnDelta, then moves each
     * velocity axis toward zero by i0, zeroing any axis within i0.
     */
    void applyFriction(int i0, int i1, int i2)
    {
        // Ground coefficient i1 scaled by the friction of the tile under the centre, divided by
        // 10.
        int i3 = (i1 * world.tileFriction[tileAt(posX, posY)]) / 10;
        for(slowTimer += i2; slowTimer > 0; slowTimer -= 30)
        {
            velX -= (i3 * velX) >> 16;
            velY -= (i3 * velY) >> 16;
            turnDelta -= (i3 * turnDelta) >> 16;
            if(velX >= i0)
                velX -= i0;
            else
            if(velX <= -i0)
                velX -= -i0;
            else
                velX = 0;
            if(velY >= i0)
                velY -= i0;
            else
            if(velY <= -i0)
                velY -= -i0;
            else
                velY = 0;
        }

    }

    /**
     * Tries a new pose and keeps it only when no tile blocks a footprint point and no entity
     * overlaps; shots (moveKind 2) do not count as obstacles. On failure the old pose returns and
     * target names the blocker, or null for a tile. target is written only on failure, so callers
     * read it only after a false result.
     */
    boolean tryMove(int x0, int y0, int angle)
    {
        int src_x = posX;
        int src_y = posY;
        int src_a = this.angle;
        posX = x0;
        posY = y0;
        this.angle = angle;
        Entity ent0 = null;
        if(!isBlocked() && ((ent0 = findOverlapping()) == null || ent0.type.moveKind == 2))
        {
            return true;
        } else
        {
            target = ent0;
            posX = src_x;
            posY = src_y;
            this.angle = src_a;
            return false;
        }
    }

    /**
     * Advances one fixed step of type.speed along angle per update, independent of length, and
     * retires after 3000 ms of flight or on the first blocked move.
     */
    void updateProjectile(int length)
    {
        // The top byte of the 16-bit angle indexes sinTable in 256 steps; adding 64 steps, a
        // quarter turn, gives the cosine.
        velX = (type.speed * world.sinTable[(angle >> 8) & 255] * 2) >> 8;
        velY = (type.speed * world.sinTable[((angle >> 8) + 64) & 255] * 2) >> 8;
        if(!tryMove(posX + velX, posY + velY, angle))
        {
            if(type == Stage.stages[10])
                explodeAt(posX, posY, 1000);
            if(type == Stage.stages[28] && target != null)
                target.onHit(variant, angle);
            markDeferred();
        } else
        if((flightTime += length) > 3000)
            markDeferred();
    }

    void updateWalker(int i0)
    {
        // The new heading uses angularVel before it is clamped, so the clamp takes effect from the
        // next update.
        int i1 = angle + (angularVel << 8) * i0 / 1000;
        if(angularVel > type.turnSpeed)
            angularVel = type.turnSpeed;
        if(angularVel < -type.turnSpeed)
            angularVel = -type.turnSpeed;
        velX += ((((throttle * type.speed) * world.sinTable[(angle >> 8) & 255] * 2) >> 8) * i0) / 1000;
        velY += ((((throttle * type.speed) * world.sinTable[((angle >> 8) + 64) & 255] * 2) >> 8) * i0) / 1000;
        // A blocked walker shoves a movable blocker (mass under 1000) at the contact point the
        // failed check recorded.
        if(!tryMove(posX + velX, posY + velY, i1) && target != null && target.type.mass < 1000)
            target.applyImpulse(lastX, lastY, velX, velY, angle);
        // Walkers keep no momentum: velocity holds only this update's throttle push plus impulses
        // received since the last update.
        velY = 0;
        velX = 0;
    }

    /**
     * Returns at once when at rest, so friction runs only while moving. The target pose is taken
     * before friction and before the fixed 256-per-second spin decay, so both act from the next
     * update.
     */
    void updateObject(int length)
    {
        if(velX == 0 && velY == 0 && angularVel == 0)
            return;
        int w0 = type.mass;
        int nx = posX + (velX * length) / 1000;
        int ny = posY + (velY * length) / 1000;
        int na = angle + angularVel;
        applyFriction(type.flatFriction, type.groundFriction, length);
        if(angularVel > 0)
            angularVel -= Math.min(angularVel, (256 * length) / 1000);
        else
            angularVel += Math.min(-angularVel, (256 * length) / 1000);
        if(!tryMove(nx, ny, na))
        {
            // A null target means a tile stopped the move. The wall branch reflects the axis
            // isSolidAt reported, x when hitSide is 1 and y otherwise, with twice the speed.
            if(target != null)
            {
                Entity ent0 = target;

                int i0 = ent0.type.mass;

                int i1 = w0 + i0;
                
                // Velocity exchange by mass share. With masses 100 and 300 and a relative velocity
                // of 800, this object gets -600 and the other gets +200. Bodies of mass 1000 or
                // more are not pushed.
                int i2 = -(velX - ent0.velX) * i0 / i1;
                int i3 = -(velY - ent0.velY) * i0 / i1;
                int i4 = (velX - ent0.velX) * w0 / i1;
                int i5 = (velY - ent0.velY) * w0 / i1;
                
                applyImpulse(lastX, lastY, i2, i3, ent0.angle);
                if(ent0.type.mass < 1000)
                    ent0.applyImpulse(lastX, lastY, i4, i5, angle);
            } else
            if(hitSide == 1)
                applyImpulse(lastX, lastY, -velX * 2, 0, 0);
            else
                applyImpulse(lastX, lastY, 0, -velY * 2, 0);
        }
    }

    /**
     * Quarter of a 16-bit angle, 0 to 3.
     */
    static int angleQuadrant(int angle)
    {
        if(angle < 16384)
            return 0;
        if(angle < 32768)
            return 1;
        return angle < 49152 ? 2 : 3;
    }

    /**
     * Runs only when the vehicle is moving, spinning or given throttle, and only with length > 0,
     * which the throttle division below needs. Velocity is rebuilt each update from scalar speed
     * and heading, so the vehicle grips except during the steerTimer skid after an impact.
     */
    void updateVehicle(int length)
    {
        if((velX != 0 || velY != 0 || turnDelta != 0 || throttle != 0) && length != 0)
        {
            // prevX and prevY end up holding the position from the start of the previous update,
            // for the stuck check at the end.
            prevX = lastPosX;
            prevY = lastPosY;
            lastPosX = posX;
            lastPosY = posY;
            
            //unpack type fields
            int w0 = type.mass;
            int i1 = type.speed;
            int i2 = type.turnSpeed;
            int i3 = type.turnFactor;
            int i4 = type.groundFriction;
            int i5 = type.skidFriction;
            applyFriction(type.flatFriction, steerTimer > 0 ? i5 : i4, length);
            //apply rubbing if no steering
            if(turnRate == 0)
            {
                // Without steering input, spin decays at twice turnSpeed per second.
                if(angularVel > 0)
                    angularVel -= Math.min(angularVel, 2*i2*length/1000);
                if(angularVel < 0)
                    angularVel += Math.min(-angularVel, 2*i2*length/1000);
            }
            //apply steering to turnSpeed
            angularVel += turnRate*i2*length/1000;
            if(angularVel > 65536)
                angularVel = 65536;
            if(angularVel < -65536)
                angularVel = -65536;

            int i6 = Math.max(0, isqrt((long)velX * (long)velX + (long)velY * (long)velY)); //scalar speed
            int dx = (i6 * world.sinTable[(angle >> 8) & 255] * 2) >> 8; //forward vector x
            int dy = (i6 * world.sinTable[((angle >> 8) + 64) & 255] * 2) >> 8; //forward vector y

            // Sign of forward vector dot velocity: 1 when moving along the heading, -1 when
            // reversing.
            long sign = (long)dx * (long)velX + (long)dy * (long)velY;
            int sign_int = 0;
            if(sign < 0L)
                sign_int = -1;
            if(sign > 0L)
                sign_int = 1;

            //update accelerator (for Racer only)
            if(gear == -666)
            {
                //set initial accelerator
                if(throttle == 1)
                    gear = 2;
                if(throttle == -1)
                    gear = 0;
            } else
            {
                //count accelerator
                gear += throttle;
            }
            //set turn acceleration
            if(gear != -666)
            {
                // gear moves by the throttle value each update and is clamped to gearSpeeds. The
                // first non-zero throttle after creation picks gear 2 for +1 or gear 0 for -1.
                // Until then gear stays -666, the speed control is skipped and the vehicle only
                // coasts.
                if(gear < 0)
                    gear = 0;
                if(gear >= type.gearSpeeds.length)
                    gear = type.gearSpeeds.length - 1;

                // throttle is reused as the acceleration needed toward gearSpeeds[gear], clamped
                // to ±10. With speed 1000, length 50, rest and a target of 2000: 2000 * 10000 /
                // 50000 = 400, clamped to 10, so i6 grows by 1000 * 10 * 50 / 10000 = 50.
                throttle = -(sign_int * i6 - type.gearSpeeds[gear]) * 10000 / (length * i1);
                if(throttle > 10)
                    throttle = 10;
                if(throttle < -10)
                    throttle = -10;

                i6 += (sign_int == -1 ? -1 : 1) * i1 * throttle * length / 10000;
            }
            //recalculate forward vector
            dx = (i6 * world.sinTable[(angle >> 8) & 255] * 2) >> 8;
            dy = (i6 * world.sinTable[((angle >> 8) + 64) & 255] * 2) >> 8;
            //change moving sign_int if neccessary
            if(sign < 0L)
            {
                // A reversing vehicle moves opposite its heading.
                dx = -dx;
                dy = -dy;
            }
            // Outside a skid, velocity snaps to the heading; during one, the old velocity and the
            // heading vector are averaged.
            if(steerTimer <= 0)
            {
                velX = dx;
                velY = dy;
            } else
            {
                velX = (velX + dx) / 2;
                velY = (velY + dy) / 2;
            }
            int ai = 0;
            if(steerTimer <= 0)
            {
                //calculate turn angle
                turnDelta = (sign_int*(((angularVel*length/1000 >> 8)*(i6 >> 8))*i3))>>8;
                //normalize angle
                angle &= 0xffff;
                ai = angle + turnDelta&0xffff;
                //wrap angle
                int i9 = angleQuadrant(angle);
                int j9 = angleQuadrant(ai);
                // A turn ending in the adjacent quarter stops one unit past the shared boundary:
                // from 16000 with turnDelta 1000, the result 17000 becomes 16385. Going below 0
                // yields -1, which the mask above normalises next update.
                if(i9 == 0 && j9 == 1)
                    ai = 16385;
                if(i9 == 1 && j9 == 2)
                    ai = 32769;
                if(i9 == 2 && j9 == 3)
                    ai = 49153;
                if(i9 == 3 && j9 == 0)
                    ai = 1;
                if(i9 == 0 && j9 == 3)
                    ai = -1;

                if(i9 == 1 && j9 == 0)
                    ai = 16383;
                if(i9 == 2 && j9 == 1)
                    ai = 32767;
                if(i9 == 3 && j9 == 2)
                    ai = 49151;
            } else
            {
                // During a skid the heading turns freely by turnDelta, which decays at 64 per
                // second while steerTimer counts down.
                ai = angle + turnDelta;
                if(turnDelta > 0)
                    turnDelta -= Math.min(turnDelta, 64*length/1000);
                else
                    turnDelta += Math.min(-turnDelta, 64*length/1000);
                steerTimer -= length;
            }
            int nx = posX + (velX * length) / 1000;
            int ny = posY + (velY * length) / 1000;
            
            if(tryMove(nx, ny, ai))
                return;
            // Saved because the two retry moves, rotated by ±1024, overwrite target.
            Entity ent0 = target;
            if(!tryMove(nx, ny, ai+1024))
                tryMove(nx, ny, ai-1024);
            int i11 = velX;
            int i21 = velY;
            if(ent0 != null)
            {
                int i22 = ent0.type.mass;

               int i31 = w0 + i22;
                
               // Mass-share exchange as in updateObject, but using each body's own velocity
               // instead of the relative one.
               int i41 = -ent0.velX * i22 / i31;
               int i51 = -ent0.velY * i22 / i31;
               int i61 = velX * w0 / i31;
               int i9 = velY * w0 / i31;
               
               applyImpulse(lastX, lastY, i41, i51, ent0.angle);
               if(ent0.type.mass < 1000)
                   ent0.applyImpulse(lastX, lastY, i61, i9, angle);
            } else
            {
                // Hitting a tile throws ten particles with random spread plus half the vehicle's
                // velocity, then reflects one axis as in updateObject.
                for(int j22 = 0; j22 < 10; j22++)
                {
                    int i32 = MainMidlet.nextRandom(16384) - 8192;
                    int i42 = MainMidlet.nextRandom(16384) - 8192;
                    i32 += velX / 2;
                    i42 += velY / 2;
                    world.addParticle(lastX, lastY, i32, i42, 300, 16776960);
                }

                if(hitSide == 1)
                    applyImpulse(lastX, lastY, -velX * 2, 0, 0);
                else
                    applyImpulse(lastX, lastY, 0, -velY * 2, 0);
            }
            // Gear drops to 1 when the collision left little forward motion (old velocity dot new
            // velocity at most 100000), or when the vehicle moved under one pixel since the
            // previous update began.
            if(i11 * velX + i21 * velY <= 100000 || Math.abs(prevX - posX) + Math.abs(prevY - posY) < 256)
                gear = 1;
            return;
        }
        return;
    }

    /**
     * Fixed-point x component of a step of the given length along angle; offsetY gives the y
     * component.
     */
    int offsetX(int angle, int length)
    {
        return (world.sinTable[(angle >> 8) & 255] * 2 * length) >> 8;
    }

    int offsetY(int angle, int length)
    {
        return (world.sinTable[((angle >> 8) + 64) & 255] * 2 * length) >> 8;
    }

    /**
     * Scripted states 3, 4, 5 and 9 replace physics; other typed entities move by moveKind.
     * Untyped effects and remains go straight to the animation step.
     */
    void update(int length)
    {        
        if(type != null)
        {
            if(state == 3)
                updateTraffic(length);
            else
            if(state == 4)
                updateWander(length);
            else
            if(state == 5)
                updateGuard(length, true);
            else
            if(state == 9)
                updateGuard(length, false);
            else
            {
                switch(type.moveKind)
                {
                case 0:
                    updateWalker(length);
                    break;

                case 1:
                    updateVehicle(length);
                    break;

                case 2:
                    updateProjectile(length);
                    break;

                case 3:
                    updateObject(length);
                    break;

                default:
                    break;
                }
            }
            // A dead entity is flagged and leaves debris or a successor chosen by its type. When
            // updated through tickAll, removeMarked takes it out in the same tick, so this branch
            // runs once.
            if(health == 0)
            {
                if(type.moveKind == 3)
                {
                    markDeferred();
                    if(type == Stage.stages[18])
                        new Entity(Stage.dataTables[34], posX, posY, angle, false);
                    else
                    if(type == Stage.stages[9] || type == Stage.stages[21])
                    {
                        int i0 = deathCause + 49152;
                        addPanicTime(5000);
                        new Entity(Stage.dataTables[32], posX, posY, i0, false);
                    } else
                    if(type == Stage.stages[12])
                    {
                        int i0 = deathCause + 59904;
                        new Entity(Stage.dataTables[24], posX + offsetX(i0, 1280), posY + offsetY(i0, 1280), i0, false);
                    } else
                    if(type == Stage.stages[13])
                        new Entity(Stage.dataTables[26], posX, posY, deathCause + 49152, false);
                    else
                    if(type == Stage.stages[23])
                        new Entity(Stage.dataTables[42], posX, posY, deathCause + 49152, false);
                    else
                    if(type == Stage.stages[24])
                        new Entity(Stage.dataTables[44], posX, posY, deathCause + 49152, false);
                     else
                    if(type == Stage.stages[14])
                    {
                        int i0 = deathCause;
                        new Entity(Stage.dataTables[28], posX, posY, angle, false);
                        // stages[14] leaves remains and releases a stages[15] entity 2560 units
                        // along the direction of the killing hit.
                        new Entity(Stage.stages[15], posX + offsetX(i0, 2560), posY + offsetY(i0, 2560), i0, 1, 0);
                    }
                } else
                if(type.moveKind == 1)
                {
                    markDeferred();
                    explodeAt(posX, posY, 200);
                    // A destroyed vehicle explodes and is replaced by an active stages[17] wreck.
                    new Entity(Stage.stages[17], posX, posY, angle, 1, 0);
                } else
                if(type.moveKind == 0)
                {
                    markDeferred();
                    new Entity(Stage.dataTables[32], posX, posY, angle, false);
                }
            }
        }
        
        // Advances the animation by whole frames. Running past the last pair wraps to index 2, and
        // reaching a -1 frame flags the entity and holds the frame before it.
        frameTime += length;
        while(frameTime > shape[frameIndex + 1])
        {
            frameTime -= shape[frameIndex + 1];
            frameIndex += 2;
            if(frameIndex >= shape.length)
                frameIndex = 2;
            if(shape[frameIndex] == -1)
            {
                markDeferred();
                frameIndex -= 2;
            }
        }

        // Control inputs last one update and must be set again before the next tick.
        throttle = 0;
        turnRate = 0;
    }

    /**
     * Returns y0*x1 - x0*y1, the negative of the usual 2D cross product.
     */
    static int cross(int x0, int y0, int x1, int y1)
    {
        return y0 * x1 - x0 * y1;
    }

    /**
     * Places the entity at elapsed/duration of the way along the straight leg from start to dest,
     * angle included. duration must be non-zero, which each caller's new-leg branch ensures before
     * the first call. When blocked, elapsed does not advance, so the same point is retried, and
     * velX and velY hold the wanted step.
     */
    boolean stepTowardDest(int length)
    {
        int nx = startX + ((destX - startX) * elapsed) / duration;
        int ny = startY + ((destY - startY) * elapsed) / duration;
        int na = (startAngle + ((destAngle - startAngle) * elapsed) / duration) & 0xffff;
        if(!tryMove(nx, ny, na))
        {
            velX = nx - posX;
            velY = ny - posY;
            return false;
        }
        elapsed += length;
        return true;
    }

    //pick two random angles around refAngle and keep the one nearer to (sign > 0) or farther from (sign < 0) the target
    int chooseAngle(int refAngle, int halfSpread, int targetX, int targetY, int sign)
    {
        // Candidates fall within ±halfSpread of refAngle; on a tie the first one is kept.
        int a0 = (refAngle + MainMidlet.nextRandom(halfSpread * 2 + 1) - halfSpread) & 0xffff;
        int a1 = (refAngle + MainMidlet.nextRandom(halfSpread * 2 + 1) - halfSpread) & 0xffff;
        int dx0 = (posX - targetX) + offsetX(a0, 10);
        int dy0 = (posY - targetY) + offsetY(a0, 10);
        int dx1 = (posX - targetX) + offsetX(a1, 10);
        int dy1 = (posY - targetY) + offsetY(a1, 10);
        if(sign * dot(dx0, dy0, dx0, dy0) > sign * dot(dx1, dy1, dx1, dy1))
            a0 = a1;
        return a0;
    }

    /**
     * Moves in legs. At each leg end it turns a random ±35 table steps, then either flees the
     * panic point on 300 ms legs while panicTime > 0, or strolls on 1000 ms legs.
     */
    void updateWander(int length)
    {
        // A fresh entity starts its first leg from where it stands.
        if(duration == 0)
        {
            destX = posX;
            destY = posY;
            destAngle = angle;
        }
        if(elapsed >= duration)
        {
            // Subtracting rather than zeroing carries the overshoot into the next leg.
            elapsed -= duration;
            startX = destX;
            startY = destY;
            startAngle = destAngle & 0xffff;
            int i0 = (destAngle + ((MainMidlet.nextRandom(71) - 35) << 8)) & 0xffff;
            int a0;
            if(panicTime > 0)
            {
                a0 = chooseAngle(i0, 8960, panicX, panicY, -1);
                duration = 300;
            } else
            {
                a0 = i0;
                duration = 1000;
            }
            destX += offsetX(a0, 2048);
            destY += offsetY(a0, 2048);
            int half = type.range << 8;
            int c0 = tileAt(destX - half, destY - half);
            int c1 = tileAt(destX + half, destY - half);
            int c2 = tileAt(destX - half, destY + half);
            int c3 = tileAt(destX + half, destY + half);
            // The leg is taken only when all four corners of a square of half-size range around
            // the destination lie on tiles 3 or 6. Otherwise the entity stands still for this leg
            // with the thirdTables animation.
            if(c0 != 3 && c0 != 6 || c1 != 3 && c1 != 6 || c2 != 3 && c2 != 6 || c3 != 3 && c3 != 6)
            {
                setShape(Stage.thirdTables[variant]);
                destX = startX;
                destY = startY;
            } else
            {
                setShape(Stage.firstTables[variant]);
            }
            destAngle = a0;
            // Unwraps so the interpolation turns the short way: start 1000 and dest 64000 differ
            // by 63000, so start becomes 66536 and the heading moves down to 64000.
            if(destAngle - startAngle > 32768)
                startAngle += 65536;
            if(destAngle - startAngle < -32768)
                destAngle += 65536;
        }
        if(!stepTowardDest(length))
            setShape(Stage.thirdTables[variant]);
    }

    /**
     * With trackDest, the guard walks 500 ms legs biased toward the camera target; without it, the
     * guard stays put and only turns toward the target. In both cases it fires while the target is
     * within 16384 units on both axes.
     */
    void updateGuard(int length, boolean trackDest)
    {
        if(trackDest)
        {
            if(duration == 0)
            {
                destX = posX;
                destY = posY;
                destAngle = angle;
            }
            if(elapsed >= duration)
            {
                elapsed -= duration;
                startX = destX;
                startY = destY;
                startAngle = destAngle & 0xffff;
                int i0 = (destAngle + ((MainMidlet.nextRandom(71) - 35) << 8)) & 0xffff;
                int a0 = chooseAngle(destAngle, 8960, world.cameraTarget.posX, world.cameraTarget.posY, 1);
                duration = 500;
                destX += offsetX(a0, 1024);
                destY += offsetY(a0, 1024);
                int half = type.range << 8;
                int c0 = tileAt(destX - half, destY - half);
                int c1 = tileAt(destX + half, destY - half);
                int c2 = tileAt(destX - half, destY + half);
                int c3 = tileAt(destX + half, destY + half);
                if(c0 != 3 && c0 != 6 || c1 != 3 && c1 != 6 || c2 != 3 && c2 != 6 || c3 != 3 && c3 != 6)
                {
                    setShape(Stage.dataTables[14]);
                    destX = startX;
                    destY = startY;
                } else
                {
                    setShape(Stage.dataTables[12]);
                }
                destAngle = a0;
                if(destAngle - startAngle > 32768)
                    startAngle += 65536;
                if(destAngle - startAngle < -32768)
                    destAngle += 65536;
            }
            if(!stepTowardDest(length))
                setShape(Stage.dataTables[14]);
        } else
        {
            angle = chooseAngle(angle, 3840, world.cameraTarget.posX, world.cameraTarget.posY, 1);
        }
        if(Math.abs(world.cameraTarget.posX - posX) < 16384 && Math.abs(world.cameraTarget.posY - posY) < 16384)
        {
            spawnClock += length;
            // spawnInterval starts at 0, so the first shot comes as soon as the target is in
            // range. Later shots are 1000 ms apart, with a one-in-ten chance of an extra 3000 ms
            // pause.
            if(spawnClock >= spawnInterval)
            {
                spawnClock -= spawnInterval;
                if(MainMidlet.nextRandom(10) == 0)
                    spawnClock -= 3000;
                spawnInterval = 1000;
                int nx = posX + world.forwardX(type.radius * 3, angle);
                int ny = posY + world.forwardY(type.radius * 3, angle);
                // Shots spawn three radii ahead with ±1024 spread as active stages[28] entities
                // with variant 1, the source kind that onHit checks.
                new Entity(Stage.stages[28], nx, ny, angle + (MainMidlet.nextRandom(2048) - 1024), 1, 1);
            }
        }
    }

    /**
     * Follows the road one tile per 1000 ms leg. The tile code at cellX, cellY sets the step in
     * pixels, the next cell and a heading of dir quarter turns. An unlisted code leaves the cell
     * unchanged and makes the leg a turn in place to quarter 1.
     */
    void updateTraffic(int length)
    {
        if(duration == 0)
        {
            destX = posX;
            destY = posY;
            destAngle = angle;
        }
        int dx = 0;
        int dy = 0;
        int dir = 1;
        int st_l = 20; //straight-line
        int a_l = 10; //angle part of straight-line
        if(elapsed >= duration)
        {
            int tile = world.getTile(cellX, cellY);
            switch(tile)
            {
            default:
                break;

            case 25:
                dir = 1;
                dy = a_l;
                cellX++;
                break;

            case 32:
            case 10:
                dir = 3;
                dx = -st_l;
                cellX--;
                break;

            case 8:
            case 2:
                dir = 1;
                dx = st_l;
                cellX++;
                break;

            case 24:
            case 9:
                dir = 0;
                dy = st_l;
                cellY++;
                break;

            case 16:
            case 1:
                dir = 2;
                dy = -st_l;
                cellY--;
                break;
            case 26:
                dir = 2;
                dx = a_l;
                cellY--;
                break;

            case 27:
                dir = 0;
                dx = st_l;
                dy = a_l;
                cellY++;
                break;

            case 17:
                dir = 0;
                dx = -a_l;
                cellY++;
                break;

            case 18:
                dir = 3;
                dy = -a_l;
                cellX--;
                break;

            case 28:
                dir = 1;
                dx = a_l;
                dy = -st_l;
                cellX++;
                break;

            case 20:
                dir = 2;
                dx = -st_l;
                dy = -a_l;
                cellY--;
                break;

            case 19:
                dir = 3;
                dx = -a_l;
                dy = st_l;
                cellX--;
                break;
            }
            startX = destX;
            startY = destY;
            startAngle = destAngle & 0xffff;
            destX += dx << 8;
            destY += dy << 8;
            // dir 0 to 3 becomes a 16-bit heading; dir 2 gives 2 * 64 << 8 = 32768.
            destAngle = dir * 64 << 8;
            if(destAngle - startAngle > 32768)
                startAngle += 65536;
            if(destAngle - startAngle < -32768)
                destAngle += 65536;
            elapsed -= duration;
            duration = 1000;
        }
        if(!stepTowardDest(length))
        {
            // When blocked, a stageIndex 3 entity tries to place stages[25] guards in state 9 at
            // the four side points and stops after two succeed; failed placements leave state 0
            // and are not counted.
            if(type.stageIndex == 3)
            {
                int ai[] = world.sidePoints(this);
                int k0 = 0;
                for(int k1 = 0; k1 < 8; k1 += 2)
                {
                    Entity ent0 = new Entity(Stage.stages[25], ai[k1], ai[k1 + 1], angle, 9, 0);
                    if(ent0.state != 0)
                        k0++;
                    if(k0 == 2)
                        break;
                }
            }
            // It then leaves the script: moveToActive puts it in activeList with state 1, so
            // moveKind physics drives it from the next tick.
            moveToActive();
        }
    }

    /**
     * True when the point lies on the non-negative side of all four edges taken in corner order,
     * edges included. A hit also stores the point in lastX, lastY as the contact point for
     * impulses.
     */
    public static boolean inQuad(int px, int py, int ptl[])
    {
        if((ptl[1] - ptl[3]) * (px - ptl[2]) - (ptl[0] - ptl[2]) * (py - ptl[3]) >= 0 && (ptl[3] - ptl[5]) * (px - ptl[4]) - (ptl[2] - ptl[4]) * (py - ptl[5]) >= 0 && (ptl[5] - ptl[7]) * (px - ptl[6]) - (ptl[4] - ptl[6]) * (py - ptl[7]) >= 0 && (ptl[7] - ptl[1]) * (px - ptl[0]) - (ptl[6] - ptl[0]) * (py - ptl[1]) >= 0)
        {
            lastX = px;
            lastY = py;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Tests one fixed-point point against the tile under it; a hit records the contact point and
     * hitSide for the bounce code.
     */
    public boolean isSolidAt(int x0, int y0)
    {
        int tile_index = tileAt(x0, y0);
        hitSide = -1;
        // Tiles 7 and 47 never stop entities whose stageIndex is 28 or 10.
        if((tile_index == 7 || tile_index == 47) && (type.stageIndex == 28 || type.stageIndex == 10))
            return false;
        byte cost = world.getTileSolidity(tile_index);
        if(cost == 0)
            return false;
        int l = 0;
        int t = 0;
        int r = world.tileW;
        int b = world.tileH;
        // Solidity 2 and 3 limit the solid part to 7 pixels at the low or high x edge, and 4 and 5
        // to the low or high y edge; other non-zero values fill the whole tile.
        if(cost == 2)
            r = 7;
        if(cost == 3)
            l = r - 7;
        if(cost == 4)
            b = 7;
        if(cost == 5)
            t = b - 7;
        // Position inside the tile in pixels; adding ten tiles keeps the modulo non-negative for
        // coordinates down to ten tiles below zero.
        int tx = ((x0 >> 8) + world.tileW * 10) % world.tileW;
        int ty = ((y0 >> 8) + world.tileH * 10) % world.tileH;
        if(tx < l || ty < t || tx > r || ty > b)
            return false;
        int col = (x0 >> 8) / world.tileW;
        int row = (y0 >> 8) / world.tileH;
        int ox = (col * world.tileW << 8) + (((l + r) << 7) - x0);
        int oy = (row * world.tileH << 8) + (((t + b) << 7) - y0);
        // Offset from the centre of the solid part: a y offset at least as large as the x offset
        // gives hitSide 0 (bounce on y), otherwise 1 (bounce on x).
        hitSide = ox * ox <= oy * oy ? 0 : 1;
        lastX = x0;
        lastY = y0;
        return true;
    }

    /**
     * Tests the four corners and the midpoint of corners 0 and 2, the footprint centre. The first
     * solid point wins, so lastX, lastY and hitSide describe that point.
     */
    public boolean isBlocked()
    {
        int pl[] = corners();
        return isSolidAt(pl[0], pl[1]) || isSolidAt(pl[2], pl[3]) || isSolidAt(pl[4], pl[5]) || isSolidAt(pl[6], pl[7]) || isSolidAt(pl[0] + pl[4] >> 1, pl[1] + pl[5] >> 1);
    }

    /**
     * Returns the first overlapping active entity. For states 1 and 4, a dormant overlap is
     * checked afterwards and returned in its place. Entities carrying only the removal flag are
     * ignored.
     */
    public Entity findOverlapping()
    {
        Entity ent0 = null;
        int i0 = activeList.size();
        for(int i1 = 0; i1 < i0; i1++)
        {
            Entity ent1;
            if((ent1 = (Entity)activeList.elementAt(i1)) != this && (ent1.state & 0xff00) != 256 && overlaps(ent1))
            {
                ent0 = ent1;
                break;
            }
        }

        if(state == 1 || state == 4)
        {
            i0 = dormantList.size();
            for(int i1 = 0; i1 < i0; i1++)
            {
                Entity ent1;
                if((ent1 = (Entity)dormantList.elementAt(i1)) != this && (ent1.state & 0xff00) != 256 && overlaps(ent1))
                    return ent1;
            }

        }
        return ent0;
    }

    /**
     * Rejects when the larger axis distance exceeds the sum of radii, both in fixed-point units.
     * When both types use square collisions that is enough; otherwise a corner of one footprint
     * must lie inside the other.
     */
    public boolean overlaps(Entity ent2)
    {
        int i0 = posX - ent2.posX;
        int i1 = posY - ent2.posY;
        if(i0 < 0)
            i0 = -i0;
        if(i1 < 0)
        {
            if(-i1 > i0)
                i0 = -i1;
        } else
        if(i1 > i0)
            i0 = i1;
        if(i0 - (ent2.type.radius + type.radius) > 0)
            return false;
        if(type.squareCollisions != 0 && ent2.type.squareCollisions != 0)
            return true;
        int ai[] = corners();
        int ai1[] = ent2.corners();
        if(inQuad(ai1[0], ai1[1], ai))
            return true;
        if(inQuad(ai1[2], ai1[3], ai))
            return true;
        if(inQuad(ai1[4], ai1[5], ai))
            return true;
        if(inQuad(ai1[6], ai1[7], ai))
            return true;
        if(inQuad(ai[0], ai[1], ai1))
            return true;
        if(inQuad(ai[2], ai[3], ai1))
            return true;
        if(inQuad(ai[4], ai[5], ai1))
            return true;
        if(inQuad(ai[6], ai[7], ai1))
            return true;
        else
            return false;
    }

    public void setTurnRate(int tr)
    {
        turnRate = tr;
    }

    public void setThrottle(int i0)
    {
        throttle = i0;
    }

    /**
     * Returns a new array x0, y0 … x3, y3 of footprint corners, each cornerOffsets pair rotated by
     * angle and added to the position.
     */
    int[] corners()
    {
        int result[] = new int[8];
        int cosVal = world.sinTable[((angle >> 8) + 64) & 255] * 2;
        int sinVal = world.sinTable[(angle >> 8) & 255] * 2;
        for(int k0 = 0; k0 < 8; k0 += 2)
        {
            int x0 = type.cornerOffsets[k0];
            int y0 = type.cornerOffsets[k0 + 1];
            result[k0] = posX + (sinVal * y0 + cosVal * x0 >> 8);
            result[k0 + 1] = posY + (cosVal * y0 - sinVal * x0 >> 8);
        }

        return result;
    }

    /**
     * Offset scaled by smokeDistance, pointing opposite the heading turned by smokeAngle table
     * steps; unlike offsetX it is not shifted right by 8.
     */
    int smokeOffsetX()
    {
        return -type.smokeDistance * world.sinTable[((angle >> 8) - type.smokeAngle) & 255] * 2;
    }

    int smokeOffsetY()
    {
        return -type.smokeDistance * world.sinTable[((angle >> 8) - type.smokeAngle + 64) & 255] * 2;
    }

    /**
     * i0 and i1 are the screen offset in pixels. Typed entities are culled with type.range.
     * stages[28] shots are not drawn as sprites; instead they add a segment from their position
     * back one velocity step to world.tracers. Rotation is passed as 64 minus the angle's table
     * step.
     */
    void drawSprite(int i0, int i1)
    {
        short spriteFrame = shape[frameIndex];
        short left = shape[0];
        short top = shape[1];
        if(type != null)
        {
            int x0 = i0 + (posX >> 8);
            int y0 = i1 + (posY >> 8);
            if(world.isOnScreen(x0, y0, type.range))
                if(type == Stage.stages[28])
                {
                    int i2[] = { posX, posY, posX - velX, posY - velY };
                    world.tracers.addElement(i2);
                } else
                {
                    world.drawRotatedSprite(spriteFrame, x0, y0, left + (type.cornerOffsets[1] >> 8), top - (type.cornerOffsets[0] >> 8), 64 - (angle >> 8));
                }
        } else
        {
            // Untyped animations are drawn without culling and pivot at the sprite centre shifted
            // by the shape offsets.
            world.drawRotatedSprite(spriteFrame, i0 + (posX >> 8), i1 + (posY >> 8), left + (world.getSpriteWidth(spriteFrame) >> 1), top + (world.getSpriteHeight(spriteFrame) >> 1), 64 - (angle >> 8));
        }
    }
}
