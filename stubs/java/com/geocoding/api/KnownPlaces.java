// Stand-in for the geocoding client library: the places it geocodes against (the library's server is not to be had).
package com.geocoding.api;

/**
 * The small list of places the stand-in geocoder knows: name, street number, route, borough,
 * city, postal code, latitude, longitude.
 */
final class KnownPlaces {
    static final String COUNTRY = "Canada";
    static final String COUNTRY_CODE = "CA";
    static final String REGION = "QC";

    static final Object[][] PLACES = {
            {"Gare Centrale", "895", "Rue De la Gauchetière Ouest", "Ville-Marie", "Montréal", "H3B 4G1", 45.4998, -73.5664},
            {"Place des Arts", "175", "Rue Sainte-Catherine Ouest", "Ville-Marie", "Montréal", "H2X 1Z8", 45.5085, -73.5667},
            {"Basilique Notre-Dame", "110", "Rue Notre-Dame Ouest", "Ville-Marie", "Montréal", "H2Y 1T1", 45.5045, -73.5561},
            {"Vieux-Port de Montréal", "333", "Rue de la Commune Ouest", "Ville-Marie", "Montréal", "H2Y 2E2", 45.5030, -73.5535},
            {"Université McGill", "845", "Rue Sherbrooke Ouest", "Ville-Marie", "Montréal", "H3A 0G4", 45.5048, -73.5772},
            {"Musée des beaux-arts", "1380", "Rue Sherbrooke Ouest", "Ville-Marie", "Montréal", "H3G 1J5", 45.4986, -73.5794},
            {"Station Berri-UQAM", "1500", "Rue Berri", "Ville-Marie", "Montréal", "H2L 4E9", 45.5152, -73.5610},
            {"Belvédère Kondiaronk", "1196", "Voie Camillien-Houde", "Le Plateau-Mont-Royal", "Montréal", "H2W 1S8", 45.5036, -73.5873},
            {"Parc La Fontaine", "3933", "Avenue du Parc-La Fontaine", "Le Plateau-Mont-Royal", "Montréal", "H2L 3M6", 45.5271, -73.5700},
            {"Université de Montréal", "2900", "Boulevard Édouard-Montpetit", "Côte-des-Neiges–Notre-Dame-de-Grâce", "Montréal", "H3T 1J4", 45.5048, -73.6132},
            {"Marché Jean-Talon", "7070", "Avenue Henri-Julien", "Villeray–Saint-Michel–Parc-Extension", "Montréal", "H2S 3S3", 45.5363, -73.6147},
            {"Marché Atwater", "138", "Avenue Atwater", "Le Sud-Ouest", "Montréal", "H4C 2H6", 45.4806, -73.5772},
            {"Stade olympique", "4545", "Avenue Pierre-De Coubertin", "Mercier–Hochelaga-Maisonneuve", "Montréal", "H1V 0B2", 45.5580, -73.5515},
            {"Jardin botanique", "4101", "Rue Sherbrooke Est", "Rosemont–La Petite-Patrie", "Montréal", "H1X 2B2", 45.5600, -73.5630},
            {"Aéroport Montréal-Trudeau", "975", "Boulevard Roméo-Vachon Nord", null, "Dorval", "H4Y 1H1", 45.4577, -73.7499},
            // Port Alder, the sample city, with the places of the services stand-in (services.json).
            {"", "12", "Harbour Market Road", null, "Port Alder", "H2Y 1A1", 45.5072, -73.5541},
            {"", "250", "Harbour Street", null, "Port Alder", "H2Y 1A2", 45.4992, -73.5563},
            {"Port Alder Art Gallery", "180", "Museum Row", null, "Port Alder", "H2Y 1A3", 45.499, -73.577},
            {"General Hospital", "1650", "Cedar Avenue", null, "Port Alder", "H2Y 1A4", 45.5112, -73.5797},
            {"Alder Park Pavilion", "2000", "Park Drive", null, "Port Alder", "H2Y 1A5", 45.5155, -73.5735},
            {"Ferry Terminal Café", "3", "Quay Street", null, "Port Alder", "H2Y 1A6", 45.4962, -73.5527},
            {"Central Library", "475", "Library Lane", null, "Port Alder", "H2Y 1A7", 45.5035, -73.572},
            {"Old Mill Bakery", "95", "Mill Street", null, "Port Alder", "H2Y 1A8", 45.5092, -73.556},
            {"University Hall", "845", "College Street", null, "Port Alder", "H2Y 1A9", 45.506, -73.5765},
            {"Stadium Box Office", "4500", "Stadium Way", null, "Port Alder", "H2Y 1B1", 45.495, -73.5705},
            {"Northgate Market", "88", "Northgate Boulevard", null, "Port Alder", "H2Y 1B2", 45.5238, -73.581},
            {"Lakeshore Beach", "1", "Shore Road", null, "Port Alder", "H2Y 1B3", 45.487, -73.591},
    };

    private KnownPlaces() {
    }
}
