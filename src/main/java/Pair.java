/**
 * Holds two int coordinates; loadLines builds one for each line point.
 */
public final class Pair {
    Pair(int x, int y){
        this.x = x;
        this.y = y;
    }
    int x;
    int y;  
}
