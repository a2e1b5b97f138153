/**
 * A bowler's profile: the player's own (saved by GameScreen), the practice and training
 * bowlers and the career opponent. power is the 16.16 form, 10000 to 65536.
 */
final class PlayerState {
   String name;
   int weight;
   int strength;
   int control;
   int spin;
   int gamesPlayed;
   int splitTotal;
   int highScore;
   int strikeTotal;
   int spareTotal;
   int skillPoints;
   int power;
   int slot;
   int level;
   int cash;
   boolean isPro;

   PlayerState(String name, int weight, int strength, int control, int spin, int gamesPlayed, int splitTotal, int highScore, int strikeTotal, int spareTotal, int skillPoints, int power, int slot, int level, int cash, boolean isPro) {
      this.name = name;
      this.weight = weight;
      this.strength = strength;
      this.control = control;
      this.spin = spin;
      this.gamesPlayed = gamesPlayed;
      this.splitTotal = splitTotal;
      this.highScore = highScore;
      this.strikeTotal = strikeTotal;
      this.spareTotal = spareTotal;
      this.skillPoints = skillPoints;
      this.power = power;
      this.slot = slot;
      this.level = level;
      this.cash = cash;
      this.isPro = isPro;
   }

   /**
    * Turns the profile back into a new one, as GameScreen.initObjects creates it.
    */
   final void reset() {
      this.name = "Dude";
      this.weight = 5;
      this.strength = 0;
      this.control = 0;
      this.spin = 0;
      this.gamesPlayed = 0;
      this.splitTotal = 0;
      this.highScore = 0;
      this.strikeTotal = 0;
      this.spareTotal = 0;
      this.skillPoints = 8;
      this.power = 10000;
      this.slot = 0;
      this.level = 1;
      this.cash = 0;
      this.isPro = false;
   }
}
