/*
 * Holds one forfait as a mutable record with the same fields as Forfait plus a details string,
 * eight values in all. Both argument constructors route every value they take through the setters,
 * and no setter validates, trims or converts its argument, so nulls and empty strings are stored
 * exactly as given.
 */
package com.quadaza.hermann.to;

/**
 * Encapsuler un forfait
 *
 */
public class ForfaitMTN {

	private long id;
	private String nom;
	/**
	 * Kept as text like in Forfait, with no parsing or format check.
	 */
	private String prix;
	private String code;
	private String ussd;
	private String presentation;
	/**
	 * Extra text carried only by this class; filled by both argument constructors and by
	 * setDetails.
	 */
	private String details;
	private long indice;

	// constructors
	public ForfaitMTN() {
	}

	// constructors
		public ForfaitMTN(long id, String nom, String prix, String code,
				String ussd, String presentation, String details, long indice) {
			setId(id);
			setNom(nom);
			setPrix(prix);
			setCode(code);
			setUssd(ussd);
			setPresentation(presentation);
			setDetails(details);
			setIndice(indice);
		}

	/**
	 * Sets every field but id, which keeps its default of 0 until setId is called.
	 */
	public ForfaitMTN(String nom, String prix, String code, String ussd,
			String presentation, String details, long indice) {
		setNom(nom);
		setPrix(prix);
		setCode(code);
		setUssd(ussd);
		setPresentation(presentation);
		setDetails(details);
		setIndice(indice);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrix() {
		return prix;
	}

	public void setPrix(String prix) {
		this.prix = prix;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUssd() {
		return ussd;
	}

	public void setUssd(String ussd) {
		this.ussd = ussd;
	}

	public String getPresentation() {
		return presentation;
	}

	public void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public long getIndice() {
		return indice;
	}

	public void setIndice(long indice) {
		this.indice = indice;
	}

}
