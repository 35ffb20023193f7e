/*
 * Holds a pair of strings that the constructor sets once and the two getters read back. Nothing
 * here checks either value for null or empty.
 */
package jp.eldeza.apli.rescuerequestbutton;

/**
 * One recipient: its name (項目名) and its content (項目内容), the phone number that is texted.
 */
public class Koumoku {

	private String koumokuMei;
	private String koumokuNaiyou;

	public Koumoku(String koumokuMei, String koumokuNaiyou) {
		this.koumokuMei = koumokuMei;
		this.koumokuNaiyou = koumokuNaiyou;
	}
	public String getKoumokuMei() {
		return koumokuMei;
	}
	public String getKoumokuNaiyou() {
		return koumokuNaiyou;
	}
}
