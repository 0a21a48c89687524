INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (1, NULL, 'Mes recettes');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (2, 1, 'Plats principaux');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (3, 1, 'Desserts');
INSERT INTO FOLDERS (ID_FOLDER, ID_PARENT, TITLE) VALUES (4, 1, 'Soupes');

INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (1, NULL, 'Étiquettes');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (2, 1, 'Ingrédients principaux');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (3, 2, 'Poulet');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (4, 2, 'Légumes');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (5, 2, 'Chocolat');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (6, 1, 'Régime et particularités');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (7, 6, 'Végétarien');
INSERT INTO TAGS (ID_TAG, ID_TAG_PARENT, LABEL) VALUES (8, 6, 'Rapide');

INSERT INTO RECIPES (ID_RECIPE, ID_FOLDER, TITLE, PRESENTATION, DIFFICULTY, RATING, FAVORITE, TRIED, MD5_HASH, CONTENT) VALUES (1, 2,
'Sauté de poulet aux légumes', 'Un plat rapide de semaine : du poulet tendre et des légumes croquants dans une sauce soya et gingembre.', 2, 4, TRUE, TRUE, RANDOM_UUID(),
'{"_portionName":"4 portions","_tagIds":[3,4,8],"_notes":"Tous les légumes croquants conviennent : pois mange-tout, brocoli, bok choy.","_timesList":{"_times":[{"_name":"preparation","_value":"15 min"},{"_name":"cooking","_value":"10 min"}]},"_ingredients":{"_paragraphs":[{"_text":"500 g de poitrine de poulet, en fines lanières","_title":false},{"_text":"1 poivron rouge, émincé","_title":false},{"_text":"1 carotte, en bâtonnets","_title":false},{"_text":"1 oignon, émincé","_title":false},{"_text":"2 gousses d''ail, hachées","_title":false},{"_text":"1 c. à soupe de gingembre frais râpé","_title":false},{"_text":"3 c. à soupe de sauce soya","_title":false},{"_text":"2 c. à soupe d''huile végétale","_title":false}]},"_instructions":{"_paragraphs":[{"_text":"Chauffer l''huile dans un wok à feu vif et faire dorer le poulet 4 minutes. Réserver.","_title":false},{"_text":"Faire sauter l''oignon, la carotte et le poivron 3 minutes, puis ajouter l''ail et le gingembre.","_title":false},{"_text":"Remettre le poulet, ajouter la sauce soya et cuire encore 2 minutes. Servir avec du riz.","_title":false}]}}');

INSERT INTO RECIPES (ID_RECIPE, ID_FOLDER, TITLE, PRESENTATION, DIFFICULTY, RATING, FAVORITE, TRIED, MD5_HASH, CONTENT) VALUES (2, 3,
'Mousse au chocolat', 'Un dessert classique, léger et aérien, à préparer quelques heures à l''avance.', 3, 5, FALSE, TRUE, RANDOM_UUID(),
'{"_portionName":"6 portions","_tagIds":[5,7],"_notes":"Choisir un chocolat à 60 à 70 % de cacao.","_timesList":{"_times":[{"_name":"preparation","_value":"20 min"},{"_name":"cooling","_value":"4 h"}]},"_ingredients":{"_paragraphs":[{"_text":"200 g de chocolat noir","_title":false},{"_text":"6 œufs","_title":false},{"_text":"30 g de sucre","_title":false},{"_text":"1 pincée de sel","_title":false}]},"_instructions":{"_paragraphs":[{"_text":"Faire fondre le chocolat au bain-marie et le laisser tiédir.","_title":false},{"_text":"Séparer les œufs. Incorporer les jaunes au chocolat un à un.","_title":false},{"_text":"Monter les blancs en neige ferme avec le sel, en ajoutant le sucre à la fin.","_title":false},{"_text":"Incorporer délicatement les blancs au chocolat. Réfrigérer au moins 4 heures.","_title":false}]}}');
