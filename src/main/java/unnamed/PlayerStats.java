/*
 * Holds a unit's 57 integer stats and a list of timed modifiers, and turns them into combat
 * results. derive rebuilds a fresh set in a fixed order: applyItems copies the owner's base stats
 * and adds modifier, item and gem rows from the shared abilityCache, applyBaseStats computes
 * derived values from the attributes, and applyBonuses applies rank bonuses, floors and caps.
 * applySkill builds the attacker's set for one action, and resolveAttack, called on the target's
 * set, consumes it. tick advances modifiers, poison and regeneration. The engine and the ability
 * cache are static and shared by every instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PlayerStats implements Constants {

    /**
     * Fixed width of 57 entries; saveTo, loadFrom, the ability rows and every copy loop assume
     * this count.
     */
    public int[] stats = new int[57];
    public static GameScreen2 engine;
    public Unit owner;
    /**
     * Rows are indexed as follows: 0-14 for secondary-item gems, 15-89 for primary-item gems,
     * 90-111 for unit kinds, and 112 and up for item types at 112 + typeId. applyItems, applyTo
     * and clearUnusedAbilities all use this layout.
     */
    public static int[][] abilityCache = new int[148][];
    /**
     * Each entry is an int[5]: stat index, amount, remaining duration, a 0 that nothing here
     * reads, and an icon id.
     */
    public Vector modifiers;
    public TextTable texts;

    public PlayerStats(Unit unit) {
        this.modifiers = new Vector();
        this.owner = unit;
        this.texts = Unit.world.textTable;
    }

    /**
     * This is 57 stats of 4 bytes each, the byte length that saveTo writes and loadFrom reads.
     */
    public static final int getSize() {
        return 228;
    }

    public final void saveTo(byte[] buffer, int offset) {
        int position = offset;
        for (int index = 0; index < 57; index++) {
            // Values are written in array order, so loadFrom must read the same 228 bytes in the
            // same order.
            this.engine.writeIntRaw(this.stats[index], buffer, position);
            position += 4;
        }
    }

    public final void loadFrom(byte[] buffer, int offset) {
        int position = offset;
        for (int index = 0; index < 57; index++) {
            this.stats[index] = this.engine.readIntRaw(buffer, position);
            position += 4;
        }
    }

    public final PlayerStats derive(Unit owner, Item primary, Item secondary) {
        // Dereferencing owner makes a null owner fail here with a NullPointerException before any
        // work is done.
        this.owner.getClass();
        PlayerStats result = new PlayerStats(owner);
        // Current health, mana and moves left come from this set's owner's effective stats,
        // because rebuilding from base stats would otherwise reset them.
        int health = this.owner.effectiveStats.stats[0];
        int mana = this.owner.effectiveStats.stats[1];

        int movesLeft = this.owner.effectiveStats.stats[2];

        int oldSpeed = this.owner.effectiveStats.stats[16];
        // Order matters here. Items and modifiers must be summed before applyBaseStats derives
        // values from the attributes, and applyBonuses must run last because it folds stat 27 into
        // stat 30.
        result.applyItems(primary, secondary);

        result.applyBaseStats();
        result.applyBonuses();

        result.stats[0] = health;
        result.stats[1] = mana;

        if (result.stats[16] < 1) {
            result.stats[16] = 1;
        } else if (result.stats[16] > 20) {
            result.stats[16] = 20;
        }

        // Moves already spent carry over when speed changes: an old speed of 10 with 4 moves left
        // means 6 were spent, so a new speed of 12 leaves 6.
        if (oldSpeed != result.stats[16]) {
            result.stats[2] = result.stats[16] - (oldSpeed - movesLeft);
        } else {
            result.stats[2] = movesLeft;
        }

        if (result.stats[2] < 0) {
            result.stats[2] = 0;
        } else if (result.stats[2] > 40) {
            result.stats[2] = 40;
        }

        if (result.stats[18] < 0) {
            result.stats[18] = 0;
        } else if (result.stats[18] > 40) {
            result.stats[18] = 40;
        }

        return result;
    }

    public final int[] loadAbility(int index) {
        // Delegates to the engine with the shared cache, the resource path and a row width of 57;
        // callers treat the returned row as 57 additive stat values.
        return this.engine.loadResource(abilityCache, index, "res/abilities.txt", 57);
    }

    public final void clearUnusedAbilities() {

        // Unit-kind rows are dropped whatever the party holds.
        for (int index = 90; index < 112; index++) {
            abilityCache[index] = null;
        }

        // A secondary-item gem row stays only while some party member's secondary item holds a gem
        // with typeId 36 + index in a slot.
        for (int index = 0; index < 15; index++) {
            boolean used = false;
            Enumeration units = this.engine.activeParty.elements();

            while (units.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) units.nextElement()).secondaryItem != null) {
                    for (int slot = 0; slot < unit.secondaryItem.slotCount; slot++) {
                        if (unit.secondaryItem.slots[slot] != null && unit.secondaryItem.slots[slot].typeId - 36 == index - 0) {
                            used = true;
                        }
                    }
                }
            }

            if (!used) {
                abilityCache[index] = null;
            }
        }

        // A primary-item gem row is kept when a member's primary item has group (typeId - 11) / 6
        // equal to (index - 15) / 15 and holds a gem whose typeId - 36 equals (index - 15) % 5.
        for (int index = 15; index < 90; index++) {
            boolean used = false;
            Enumeration units = this.engine.activeParty.elements();

            while (units.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) units.nextElement()).primaryItem != null) {
                    int group = (index - 15) / 15;
                    if ((unit.primaryItem.typeId - 11) / 6 == group) {
                        int gem = (index - 15) % 5;
                        for (int slot = 0; slot < unit.primaryItem.slotCount; slot++) {
                            if (unit.primaryItem.slots[slot] != null && unit.primaryItem.slots[slot].typeId - 36 == gem) {
                                used = true;
                            }
                        }
                    }
                }
            }

            if (!used) {
                abilityCache[index] = null;
            }
        }

        // An item row is kept while any party member carries that item type: rows 112-123 for
        // secondary items and 124-147 for primary items, both at 112 + typeId.
        for (int index = 112; index < 124; index++) {
            boolean used = false;
            Enumeration units = this.engine.activeParty.elements();
            while (units.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) units.nextElement()).secondaryItem != null && unit.secondaryItem.typeId == index - 112) {
                    used = true;
                }
            }

            if (!used) {
                abilityCache[index] = null;
            }
        }

        for (int index = 124; index <= 147; index++) {
            boolean used = false;
            Enumeration units = this.engine.activeParty.elements();

            while (units.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) units.nextElement()).primaryItem != null && unit.primaryItem.typeId == index - 112) {
                    used = true;
                }
            }

            if (!used) {
                abilityCache[index] = null;
            }
        }
        // Requests a collection so the memory of the dropped rows can be reclaimed.
        System.gc();
    }

    public final void applyTo(Unit unit) {
        unit.getClass();
        // Overwrites all 57 base stats of the unit with its kind's row; its modifiers are left
        // untouched.
        int[] values = this.loadAbility(90 + unit.kind);

        for (int index = 0; index < 57; index++) {
            unit.stats.stats[index] = values[index];
        }
    }

    public final int rollSpellDamage() {
        int base = this.stats[31];
        int damage = 0;
        // The roll counts down from the full value. Base 40 with stat 13 at 10 gives a bound of 1
        // + 400 / 2 / 20 = 11, so a higher stat 13 on the owner narrows the spread.
        damage = base - this.engine.randomBelow(1 + base * 10 / 2 / (10 + this.owner.effectiveStats.stats[13]));

        return damage;
    }

    public final int rollHolyDamage() {
        int base = this.stats[32];
        int damage = 0;
        // Uses the same roll as rollSpellDamage, applied to stat 32.
        damage = base - this.engine.randomBelow(1 + base * 10 / 2 / (10 + this.owner.effectiveStats.stats[13]));

        return damage;
    }

    public final PlayerStats applySkill(int skill) {
        // Only the entries set below are filled; the rest stay 0, which resolveAttack reads as
        // absent effects.
        PlayerStats result = new PlayerStats(this.owner);
        // Refreshes effective stats first so that the copies and scaling below use current values.
        this.owner.refreshStats();
        int power = Constants.skills[skill][1];

        int skillClass;
        switch (skillClass = Constants.skills[skill][0]) {
            case 0:
                // Classes 0 and 1 carry over stat 30 and stats 33-39, and mark the set with flag
                // 40 or flag 43, which resolveAttack checks.
                result.stats[40] = 1;
                result.stats[30] = this.owner.effectiveStats.stats[30];
                for (int index = 33; index <= 39; index++) {
                    result.stats[index] = this.owner.effectiveStats.stats[index];
                }
                break;
            case 1:
                result.stats[43] = 1;
                result.stats[30] = this.owner.effectiveStats.stats[30];
                for (int index = 33; index <= 39; index++) {
                    result.stats[index] = this.owner.effectiveStats.stats[index];
                }
                break;
            case 2:
                result.stats[51] = 1;
                // Power grows by half of itself for each full step of skills[skill][4] in the
                // linked stat above 1. Power 10, stat 7 and step 3 give 10 + 10 * 2 / 2 = 20; stat
                // 31 then becomes (stat 31 + power) times stat 28.
                power += power * ((this.owner.effectiveStats.stats[Constants.skills[skill][3]] - 1) / Constants.skills[skill][4]) / 2;

                result.stats[31] = (this.owner.effectiveStats.stats[31] + power) * this.owner.effectiveStats.stats[28];
                break;
            case 3:
                result.stats[46] = 1;
                // Within this class, only skill 3 scales with the linked stat.
                if (skill == 3) {
                    power += power * ((this.owner.effectiveStats.stats[Constants.skills[skill][3]] - 1) / Constants.skills[skill][4]) / 2;
                }

                result.stats[32] = (this.owner.effectiveStats.stats[32] + power) * this.owner.effectiveStats.stats[29];
                break;
        }

        if (skillClass == 0 || skillClass == 1) {
            // Walks backwards so that removing an entry does not shift the ones still to be
            // visited; every modifier on stat 38 is dropped after a class 0 or class 1 skill.
            for (int index = this.owner.stats.modifiers.size() - 1; index >= 0; index--) {
                int[] modifier;

                switch ((modifier = (int[]) this.owner.stats.modifiers.elementAt(index))[0]) {
                    case 38:
                        this.owner.stats.modifiers.removeElementAt(index);
                        break;
                }
            }

        }

        return result;
    }

    public final void addModifier(int stat, int amount, int duration, int icon) {
        Enumeration entries = this.modifiers.elements();

        while (entries.hasMoreElements()) {
            int[] modifier;
            // Only one modifier per stat is kept, and a repeat merges into it.
            if ((modifier = (int[]) entries.nextElement())[0] == stat) {
                // A positive amount keeps the larger of old and new, and any other amount keeps
                // the smaller. For example, +3 against +2 stays +3, but -2 against +1 becomes +1.
                if (amount > 0) {
                    modifier[1] = Math.max(modifier[1], amount);
                } else {
                    modifier[1] = Math.min(modifier[1], amount);
                }

                // Duration and icon are replaced rather than added, so a repeat restarts the
                // timer.
                modifier[4] = icon;
                modifier[2] = duration;
                this.owner.refreshStats();
                return;
            }
        }

        int[] created;
        (created = new int[5])[0] = stat;
        created[1] = amount;
        created[2] = duration;
        created[3] = 0;
        created[4] = icon;
        this.modifiers.addElement(created);
        // Refreshes the owner so that its effective stats include the change at once.
        this.owner.refreshStats();
    }

    public final void applyItems(Item primary, Item secondary) {
        int index;
        // Starts from the owner's base stats, so a previous derivation's values never leak into
        // this set.
        for (index = 0; index <= 56; index++) {
            this.stats[index] = this.owner.stats.stats[index];
        }

        for (index = this.owner.stats.modifiers.size() - 1; index >= 0; index--) {
            int[] modifier = (int[]) this.owner.stats.modifiers.elementAt(index);
            // Each modifier amount is added to its stat index before any item rows are added.
            this.stats[modifier[0]] += modifier[1];
        }

        if (secondary != null) {
            int[] values = this.loadAbility(112 + secondary.typeId);

            for (index = 0; index <= 56; index++) {
                this.stats[index] += values[index];
            }
        }

        if (primary != null) {
            int[] values = this.loadAbility(112 + primary.typeId);

            for (index = 0; index <= 56; index++) {
                int bonus = values[index];
                // The primary item's stat 39 entry is skipped; the secondary item's is not.
                if (index == 39) {
                    bonus = 0;
                }

                this.stats[index] += bonus;
            }
        }

        if (secondary != null) {
            for (index = 0; index < secondary.slotCount; index++) {
                Item gem;
                if ((gem = secondary.slots[index]) != null) {
                    // Secondary gems use rows 0-14, chosen by gem typeId - 36.
                    int abilityIndex = 0 + gem.typeId - 36;
                    int[] values = this.loadAbility(abilityIndex);

                    for (int stat = 0; stat <= 56; stat++) {
                        this.stats[stat] += values[stat];
                    }
                }
            }
        }

        if (primary != null) {
            for (index = 0; index < primary.slotCount; index++) {
                Item gem;
                if ((gem = primary.slots[index]) != null) {
                    // Primary gems pick a 15-row block by ownerCharacterId: a gem of typeId 38
                    // with ownerCharacterId 2 reads row 15 + 2 + 30 = 47.
                    int abilityIndex = 15 + gem.typeId - 36 + primary.ownerCharacterId() * 15;
                    int[] values = this.loadAbility(abilityIndex);

                    for (int stat = 0; stat <= 56; stat++) {
                        this.stats[stat] += values[stat];
                    }
                }
            }
        }
    }

    public final void applyBaseStats() {
        // growth is a percentage derived from stat 8: stat 14 at 50, stat 9 at 10 and growth 120
        // give (50 + 10) * 120 / 100 = 72.
        int growth = this.engine.computeGrowth(this.stats[8]);
        this.stats[14] = (this.stats[14] + this.stats[9]) * growth / 100;
        this.stats[15] = this.stats[15] + this.stats[10] + this.stats[8];
        this.stats[20] += 1 + this.stats[8];
        this.stats[16] += this.stats[12] / 15 + this.stats[8] / 5;
        // Lines that read owner.stats.stats[8] use the unmodified base value, so modifiers and
        // items on stat 8 do not reach them.
        this.stats[18] += this.stats[12] / 10 + this.owner.stats.stats[8] / 5;
        this.stats[21] += 20 + this.stats[12] + this.owner.stats.stats[8] + this.stats[9] / 2;
        this.stats[22] += 20 + this.stats[13] + this.owner.stats.stats[8] + this.stats[9] / 2;
        // Stat 23 is fixed at 20 here, which replaces anything that items added to it.
        this.stats[23] = 20;
        this.stats[30] += 10 + this.owner.stats.stats[8] + this.owner.stats.stats[11];
        this.stats[27] += 20 + this.owner.stats.stats[12] / 5;
        this.stats[31] += this.owner.stats.stats[8] + this.stats[10] / 10;
        this.stats[28] += 20 + this.stats[13] / 5;
        this.stats[32] += this.owner.stats.stats[8] + this.stats[10] / 10;
        this.stats[29] += 20 + this.stats[13] / 5;
    }

    public final void applyBonuses() {
        int rank;
        // A rank is the stat minus 1, so a value of 1 or less gives nothing. Stat 40 at 3 with
        // stat 27 at 30 gives 30 + 30 * 20 / 100 = 36.
        if ((rank = this.stats[40] - 1) > 0) {
            this.stats[27] += this.stats[27] * (10 * rank) / 100;
        }

        if ((rank = this.stats[41] - 1) > 0) {
            this.stats[21] += this.stats[21] * (10 * rank) / 100;
            int bonus;
            // Integer division means stat 19 gains 5 only for each full 3 ranks.
            if ((bonus = 5 * (rank / 3)) > 0) {
                this.stats[19] += bonus;
            }
        }

        if ((rank = this.stats[42] - 1) > 0) {
            int bonus;
            if ((bonus = rank / 3) > 0) {
                // Speed gains 1 only for each full 3 ranks.
                this.stats[16] += bonus;
            }
        }

        if ((rank = this.stats[43] - 1) > 0) {
            this.stats[27] += this.stats[27] * (10 * rank) / 100;
            int bonus;
            if ((bonus = rank / 2) > 0) {
                this.stats[35] += bonus;
            }
        }

        if ((rank = this.stats[44] - 1) > 0) {
            // Speed gains the whole rank, and stat 36 gains 5 for each full 2 ranks.
            this.stats[16] += rank;
            int bonus;
            if ((bonus = 5 * (rank / 2)) > 0) {
                this.stats[36] += bonus;
            }
        }

        if ((rank = this.stats[45] - 1) > 0) {
            this.stats[21] += this.stats[21] * (10 * rank) / 100;
            int bonus;
            if ((bonus = 5 * (rank / 3)) > 0) {
                this.stats[19] += bonus;
            }
        }

        // The floors of 20 keep the multipliers and the divisors that resolveAttack uses (stats
        // 21, 22 and 23) above zero.
        if (this.stats[27] < 20) {
            this.stats[27] = 20;
        }

        if (this.stats[28] < 20) {
            this.stats[28] = 20;
        }

        if (this.stats[29] < 20) {
            this.stats[29] = 20;
        }

        if (this.stats[21] < 20) {
            this.stats[21] = 20;
        }

        if (this.stats[22] < 20) {
            this.stats[22] = 20;
        }

        if (this.stats[23] < 20) {
            this.stats[23] = 20;
        }

        // Stat 27 is folded into stat 30 and cleared. Running this method again would floor stat
        // 27 back to 20 and multiply stat 30 a second time, so it runs once per rebuilt set.
        this.stats[30] *= this.stats[27];
        this.stats[27] = 0;
        if (this.stats[20] > 30) {
            this.stats[20] = 30;
        }

        if (this.stats[16] > 20) {
            this.stats[16] = 20;
        }

        if (this.stats[16] < 1) {
            this.stats[16] = 1;
        }

        // Stat 38 is the percentage of damage drained in resolveAttack, hence the cap of 100.
        if (this.stats[38] > 100) {
            this.stats[38] = 100;
        }
    }

    public final void tick() {
        // Dead units get no modifier countdown, poison or regeneration.
        if (!this.owner.dead) {

            int[] poisonModifier = null;
            int poisonDamage;

            for (int index = this.modifiers.size() - 1; index >= 0; --index) {
                int[] modifier;
                // Only positive durations count down. Entries at 0 are removed, while negative
                // durations never change and stay on the list.
                if ((modifier = (int[]) this.modifiers.elementAt(index))[2] > 0) {
                    --modifier[2];
                }

                if (modifier[2] == 0) {
                    this.modifiers.removeElementAt(index);
                }

                // The stat-3 modifier is remembered even if it just expired, so the updates below
                // can touch an entry that is no longer in the list.
                if (modifier[0] == 3) {
                    poisonModifier = modifier;
                }
            }

            this.owner.refreshStats();
            // Stat 3 acts as a per-tick drain on health, read from the effective stats after the
            // refresh.
            if ((poisonDamage = this.owner.effectiveStats.stats[3]) > 0) {
                this.owner.effectiveStats.stats[0] -= poisonDamage;
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "" + (-poisonDamage) + " " + this.texts.generalTexts[74].charAt(6)));
                this.owner.labelY -= 10;

                // Each 5 points of stat 9 give a chance to weaken the drain.
                for (int resist = this.owner.effectiveStats.stats[9]; resist > 0; resist -= 5) {
                    // Each full 5 points of stat 9 gives a 5 percent chance, and a remainder r
                    // gives r percent: stat 9 at 12 rolls at 5, 5 and 2 percent.
                    if (this.engine.randomBelow(100) < (resist < 5 ? resist * 5 / 5 : 5)) {
                        --poisonDamage;
                    }
                }

                // The drain always falls by at least one per tick, so poison wears off. At zero
                // its modifier is removed; when no stat-3 modifier exists, the null reference
                // leaves the list unchanged.
                if (--poisonDamage <= 0) {
                    this.modifiers.removeElement(poisonModifier);
                    poisonModifier = null;
                }

                if (poisonModifier != null) {
                    // A surviving poison keeps the reduced amount and gets a duration of twice
                    // that amount.
                    poisonModifier[1] = poisonDamage;
                    poisonModifier[2] = 2 * poisonDamage;
                }
            }

            // Mana regenerates by stat 20, up to the cap held in stat 15.
            this.owner.effectiveStats.stats[1] += this.owner.effectiveStats.stats[20];
            if (this.owner.effectiveStats.stats[1] > this.owner.effectiveStats.stats[15]) {
                this.owner.effectiveStats.stats[1] = this.owner.effectiveStats.stats[15];
            }

            int regen;
            // Healing is stat 19 percent of maximum health in stat 14: 80 at 5 percent gives 4.
            if ((regen = this.owner.effectiveStats.stats[14] * this.owner.effectiveStats.stats[19] / 100) > 0) {
                this.owner.effectiveStats.stats[0] += regen;
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "+" + regen + " " + this.texts.generalTexts[74].charAt(5)));
                this.owner.labelY -= 10;
            }

            // After drain and healing, health is clamped to the range 0 to stat 14.
            if (this.owner.effectiveStats.stats[0] > this.owner.effectiveStats.stats[14]) {
                this.owner.effectiveStats.stats[0] = this.owner.effectiveStats.stats[14];
            }

            if (this.owner.effectiveStats.stats[0] < 0) {
                this.owner.effectiveStats.stats[0] = 0;
            }
        }
    }

    /**
     * Runs on the target's set with the attacker's applySkill result, applying the spell, holy and
     * physical parts in that order; any part may end the call early.
     */
    public final void resolveAttack(PlayerStats attacker) {
        int damage;
        int effectX = this.owner.posX;
        int effectY = this.owner.posY - this.owner.width * TILE_SIZE / 2;
        // The attacker's moves, speed and stepsMoved are read before any refresh or reset, because
        // the physical hit and the rest bonus depend on them.
        int attackerMovesLeft = attacker.owner.effectiveStats.stats[2];
        int attackerSpeed = attacker.owner.effectiveStats.stats[16];
        int restTime = attacker.owner.stepsMoved;
        this.owner.refreshStats();
        boolean undead = false;
        // Kinds 13 and 10 take holy damage and reverse life drain.
        if (this.owner.kind == 13 || this.owner.kind == 10) {
            undead = true;
        }

        int[] targetStats = this.owner.effectiveStats.stats;
        if ((damage = attacker.rollSpellDamage()) != 0) {
            // A hit on an already dead target only hides it and frees its tiles, ending the call.
            if (this.owner.dead) {
                this.owner.invisible = true;
                this.owner.unmarkOccupied();
                return;
            }

            // Spell damage is divided by stat 22, which applyBonuses floors at 20, and is never
            // less than 1.
            damage /= targetStats[22];
            this.engine.spawnParticles(effectX, effectY, 0, this.owner.hidden ? 5 : Constants.spriteData[this.owner.kind][11], 2, 20);

            if (damage <= 0) {
                damage = 1;
            }

            this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "" + (-damage)));
            this.owner.labelY -= 10;
            this.owner.changeHealth(-damage);
        }

        if ((damage = attacker.rollHolyDamage()) != 0) {
            // Holy power on a dead unit that is not undead revives it at 1 health instead.
            if (this.owner.dead) {
                if (undead) {
                    this.owner.invisible = true;
                    this.owner.unmarkOccupied();
                    return;
                }

                this.owner.effectiveStats.stats[0] = 1;
                this.owner.dead = false;
                return;
            }

            if (undead) {
                damage /= targetStats[23];
                this.engine.spawnParticles(effectX, effectY, 0, this.owner.hidden ? 5 : Constants.spriteData[this.owner.kind][11], 2, 20);

                if (damage <= 0) {
                    damage = 1;
                }

                this.owner.changeHealth(-damage);
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "" + (-damage)));
            } else {
                // Living units are healed by a twentieth of the roll, at least 1.
                if ((damage /= 20) <= 0) {
                    damage = 1;
                }

                this.owner.changeHealth(damage);
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "+" + damage));
                this.owner.labelY -= 10;
            }
        }

        int attack;
        if ((attack = attacker.stats[30]) > 0) {
            if (this.owner.dead) {
                // A physical blow to a dead target uses a larger burst of 40 particles before
                // hiding it.
                this.engine.spawnParticles(effectX, effectY, 0, this.owner.hidden ? 5 : Constants.spriteData[this.owner.kind][11], 2, 40);
                this.owner.invisible = true;
                this.owner.unmarkOccupied();
                return;
            }
            // The second draw grows with moves already used. Attack 400, speed 10 and 4 moves left
            // give a bound of 400 * 6 / 10 + 1 = 241, so attacking after moving risks a weaker
            // hit; the result is then quartered.
            int hit = (attack - this.engine.randomBelow(attack + 1) / 4 - this.engine.randomBelow(attack * (attackerSpeed - attackerMovesLeft) / attackerSpeed + 1) / 2) / 4;

            int chance;
            // With the attacker's flag 40 set, the target's stat 42 rank gives a chance of rank
            // times 4 percent. On success, a Command for the target aimed at the attacker's tile
            // goes in at index 1 of the order queue.
            if (attacker.stats[40] != 0 && (chance = targetStats[42] - 1) > 0 && this.engine.randomBelow(100) < chance * 4) {
                this.engine.orderQueue.insertElementAt(new Command(this.owner, 1, attacker.owner.tileX, attacker.owner.tileY), 1);
            }

            if ((chance = targetStats[41] - 1) > 0) {
                int dodge;
                // The dodge chance is (rank / 2) * 5 percent, so rank 4 gives 10. Stats 41 and 45
                // roll separately, and either one ends the attack with only a label.
                if ((dodge = chance / 2 * 5) > this.engine.randomBelow(100)) {
                    this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "" + this.texts.generalTexts[74].charAt(3)));
                    this.owner.labelY -= 10;
                    return;
                }
            }

            if ((chance = targetStats[45] - 1) > 0) {
                int dodge;
                if ((dodge = chance / 2 * 5) > this.engine.randomBelow(100)) {
                    this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "" + this.texts.generalTexts[74].charAt(3)));
                    this.owner.labelY -= 10;
                    return;
                }
            }

            // A kill roll for flag 40 uses the rank of the attacker's stat 40: 20 * 3 * (rank / 2)
            // / stat 22 percent, so rank 4 against 20 gives 6. changeHealth then takes the
            // target's full current health.
            if (attacker.stats[40] != 0 && (chance = attacker.owner.effectiveStats.stats[40] - 1) > 0 && !this.owner.dead && 20 * (3 * (chance / 2)) / targetStats[22] > this.engine.randomBelow(100)) {

                int health = targetStats[0];
                this.owner.changeHealth(-health);
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, this.texts.generalTexts[58]));
                this.owner.labelY -= 10;
                return;

            }

            // A second kill roll, for flag 43, uses the rank of the attacker's stat 44: 20 * (rank
            // / 3) / stat 22 percent.
            if (attacker.stats[43] != 0 && (chance = attacker.owner.effectiveStats.stats[44] - 1) > 0 && !this.owner.dead && 20 * (chance / 3) / targetStats[22] > this.engine.randomBelow(100)) {

                int health = targetStats[0];
                this.owner.changeHealth(-health);
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, this.texts.generalTexts[58]));
                this.owner.labelY -= 10;
                return;

            }

            if (attacker.stats[33] != 0 && !this.owner.dead && 2000 * attacker.owner.stats.stats[8] / targetStats[22] > this.engine.randomBelow(100)) {
                // Applies stat 33 as a 3-tick penalty to both speed (stat 16) and moves left (stat
                // 2).
                this.owner.stats.addModifier(16, -attacker.stats[33], 3, 6);
                this.owner.stats.addModifier(2, -attacker.stats[33], 3, -1);
            }

            if (attacker.stats[37] > 0 && !this.owner.dead && 20 * attacker.stats[37] / targetStats[22] > this.engine.randomBelow(100)) {
                // Adds +1 to stat 4 for 3 ticks, with a chance of 20 * stat 37 / stat 22 percent.
                this.owner.stats.addModifier(4, 1, 3, 19);
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, this.texts.effectNames[4]));
                this.owner.labelY -= 10;
            }

            int bonus;
            if ((bonus = attacker.owner.effectiveStats.stats[42] - 1) > 0 && attacker.stats[40] != 0) {
                // Rest bonus: the hit grows by (rank / 2) * 3 percent per step in the captured
                // stepsMoved, so rank 4 and 5 steps add 30 percent. The step counter is cleared
                // right after.
                hit += hit * (bonus / 2 * 3) * restTime / 100;
            }

            attacker.owner.stepsMoved = 0;
            // The hit is divided by stat 21, which applyBonuses floors at 20, and never drops
            // below 1.
            if ((hit /= targetStats[21]) < 1) {
                hit = 1;
            }

            int critChance = 5;
            // Primary items of typeId 12 to 14 double the per-roll critical chance.
            if (attacker.owner.primaryItem != null && attacker.owner.primaryItem.typeId >= 12 && attacker.owner.primaryItem.typeId <= 14) {
                critChance = 10;
            }

            // Each 5 points of the attacker's stat 13 give a chance to multiply the hit.
            int multiplier = 1;

            for (int luck = attacker.owner.effectiveStats.stats[13]; luck > 0; luck -= 5) {
                // Rolls as in tick: luck 12 with chance 5 rolls at 5, 5 and 2 percent, and each
                // success adds 1 to the multiplier.
                if (this.engine.randomBelow(100) < (luck < 5 ? luck * critChance / 5 : critChance)) {
                    multiplier++;
                }
            }

            this.engine.spawnParticles(effectX, effectY, 0, this.owner.hidden ? 5 : Constants.spriteData[this.owner.kind][11], 2, 20);
            // The returned health change, not the requested amount, drives the drain and poison
            // below.
            int healthChange = this.owner.changeHealth(-(hit * multiplier));
            if (attacker.stats[38] != 0) {
                int drained;
                // Drain is stat 38 percent of the health actually lost, at least 1. Against undead
                // targets, the attacker loses that amount instead of gaining it.
                if ((drained = -(healthChange * attacker.stats[38]) / 100) <= 0) {
                    drained = 1;
                }

                if (undead) {
                    int loss = -drained;
                    attacker.owner.changeHealth(loss);
                    this.engine.addSprite(new Particle(attacker.owner.posX, attacker.owner.labelY, "" + this.texts.generalTexts[74].charAt(4) + " " + loss));
                    attacker.owner.labelY -= 10;
                } else {
                    attacker.owner.changeHealth(drained);
                    this.engine.addSprite(new Particle(attacker.owner.posX, attacker.owner.labelY, "" + this.texts.generalTexts[74].charAt(4) + " +" + drained));
                    attacker.owner.labelY -= 10;
                }
            }

            int dealt;
            // Poison needs more than 1 damage dealt and a successful stat 36 percent roll. Its
            // strength of dealt - 1 is cut by the target's stat 9 as in tick, and the modifier
            // lasts twice its strength.
            if ((dealt = -healthChange) > 1 && attacker.stats[36] != 0 && this.engine.randomBelow(100) < attacker.stats[36]) {
                int poisonAmount = dealt - 1;

                for (int resist = this.owner.effectiveStats.stats[9]; resist > 0; resist -= 5) {
                    if (this.engine.randomBelow(100) < (resist < 5 ? resist * 5 / 5 : 5)) {
                        --poisonAmount;
                    }
                }

                if (poisonAmount > 0) {
                    this.owner.stats.addModifier(3, poisonAmount, 2 * poisonAmount, 10);

                    this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, this.texts.effectNames[3]));
                    this.owner.labelY -= 10;
                }
            }

            // The label shows the per-hit value, and appends the multiplier only when it is above
            // 1.
            if (multiplier == 1) {
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "-" + hit));
            } else {
                this.engine.addSprite(new Particle(this.owner.posX, this.owner.labelY, "-" + hit + " \u0445" + multiplier));
            }

            this.owner.labelY -= 10;
        }
        // Refreshes the target so that modifiers added during the attack show in its effective
        // stats.
        this.owner.refreshStats();
    }
}
