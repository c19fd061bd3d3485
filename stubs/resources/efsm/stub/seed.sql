-- Stands in for the app's server: the seed data of the backend stub, loaded fresh at every start.
-- Logins: user demo/demo (ID 1); agents of market greenvalley (ID 1): admin/admin (isadmin), clerk/clerk;
-- agent of market alicourier (ID 3): ali/ali (isadmin).
INSERT INTO EFSM_MARK (ID, COD, FUL_NAM, COU, REG, CITY, STR, BUIL, ADD_DIREC, PHO1, PHO2, EMA, EMA1, COORD, del_cha,
  min_ord, min_ord_cur, pay_meth, sta_del, sto_del, maxran, img_ver, agentmark, hiden, clo, clo_rem) VALUES
 (1, 'greenvalley', 'Green Valley Market', 'Lebanon', 'Beirut', 'Beirut', 'Hamra Street', 'Bldg 12', 'Next to the bank',
  '01345678', '03345678', 'info@greenvalley.example', '', '33.8962,35.4823', 2000, 10000, 'LBP', 'Cash On Delivery',
  '08:00', '22:00', 3000, 1, 0, FALSE, FALSE, ''),
 (2, 'cedarmart', 'Cedar Mart', 'Lebanon', 'Beirut', 'Achrafieh', 'Sassine Square', 'Cedar Bldg', '',
  '01200300', '', 'orders@cedarmart.example', 'manager@cedarmart.example', '33.8869,35.5192', 3000, 15000, 'LBP',
  'Cash On Delivery', '00:00', '00:00', 5000, 1, 0, FALSE, FALSE, ''),
 (3, 'alicourier', 'Ali Courier', 'Lebanon', 'Beirut', 'Beirut', 'Bliss Street', '', '', '70123456', '', '', '',
  '33.8990,35.4890', 1500, 5000, 'LBP', 'Cash On Delivery', '09:30', '18:00', 1500, 1, 1, FALSE, FALSE, ''),
 (4, 'testmarket', 'EFS Test Market', 'Lebanon', 'Beirut', 'Beirut', 'Downtown', 'Test Bldg', '', '01000000', '', '', '',
  '33.8938,35.5018', 0, 0, 'LBP', 'Cash On Delivery', '00:00', '00:00', 100000, 1, 0, FALSE, FALSE, ''),
 (5, 'hiddenshop', 'Hidden Shop', 'Lebanon', 'Mount Lebanon', 'Dekwaneh', 'Main Road', '', '', '01999999', '', '', '',
  '33.9000,35.5400', 2500, 20000, 'LBP', 'Cash On Delivery', '10:00', '20:00', 2000, 1, 0, TRUE, TRUE,
  'Closed for inventory');

INSERT INTO EFSM_USE (ID, COD, PWD, Nam, EMA, token) VALUES
 (1, 'demo', 'demo', 'Demo User', 'demo@example.com', ''),
 (2, 'samir', 'samir', 'Samir Haddad', '', '');
INSERT INTO EFSM_USE_DET (id, add_id, APP_DES, PHO1, PHO2, COU, REG, CITY, STR, BUIL, ADD_DIREC) VALUES
 (1, 1, 'Home', '03123456', '', 'Lebanon', 'Beirut', 'Beirut', 'Hamra, Makdessi Street', 'Bldg 5, 3rd floor', 'Above the pharmacy'),
 (1, 2, 'Work', '01234567', '70111222', 'Lebanon', 'Beirut', 'Achrafieh', 'Monot Street', 'Tower B, 7th floor', '');
INSERT INTO EFSM_USE_MARK (use_id, mark_id) VALUES (1, 1), (1, 2), (1, 3);
INSERT INTO EFSM_AGENT (mark_id, COD, PWD, isadmin) VALUES
 (1, 'admin', 'admin', TRUE), (1, 'clerk', 'clerk', FALSE), (3, 'ali', 'ali', TRUE);

INSERT INTO EFSM_FAM (id, mark_id, cod, des, img_ver) VALUES
 (1, 1, 'Dairy', 'ألبان', 1), (2, 1, 'Bakery', 'مخبوزات', 1), (3, 1, 'Drinks', 'مشروبات', 1),
 (4, 2, 'Fruits', 'فواكه', 1), (5, 2, 'Cleaning', 'تنظيف', 1), (6, 4, 'Samples', 'عينات', 1), (7, 5, 'General', 'عام', 1);
-- pric 0 with a defpric: sold at an approximate price
INSERT INTO EFSM_ITE (id, mark_id, fam_id, IName, BCod, UUOM, IDes, pric, defpric, rema, img_ver) VALUES
 (101, 1, 1, 'Candia Milk 1L', 'Candia', '1L', '3017620422003', 1500, 0, '', 1),
 (102, 1, 1, 'Taanayel Labneh 500g', 'Taanayel', '500g', '', 4500, 0, '', 1),
 (103, 1, 2, 'Arabic Bread Large', 'Wooden Bakery', 'Large', '', 2000, 0, 'Fresh every morning', 1),
 (104, 1, 2, 'Croissant', '', 'Piece', '', 0, 1000, '', 1),
 (105, 1, 3, 'Sohat Water 1.5L', 'Sohat', '1.5L', '', 750, 0, '', 1),
 (106, 1, 3, 'Fresh Orange Juice 1L', '', '1L', '', 0, 6000, 'Squeezed on order', 1),
 (201, 2, 4, 'Bananas 1Kg', '', '1Kg', '', 0, 2500, '', 1),
 (202, 2, 4, 'Apples 1Kg', '', '1Kg', '', 3000, 0, '', 1),
 (203, 2, 5, 'Clorox Bleach 1L', 'Clorox', '1L', '', 3500, 0, '', 1),
 (401, 4, 6, 'Test Item', '', 'Piece', '', 1000, 0, '', 1),
 (501, 5, 7, 'Hidden Item', '', 'Piece', '', 100, 0, '', 1);
INSERT INTO EFSM_USE_FAV (use_id, ite_id) VALUES (1, 101), (1, 105);

-- orders of demo: 1 closed, 2 rejected, 3 received, 4 confirmed (with a reminder and a chat), 5 waiting,
-- 6 waiting and scheduled for tomorrow 10:00 AM UTC at the courier market (sch_in is kept in UTC like the other dates)
INSERT INTO EFSM_ORD_HEA (ordcoord, id, use_id, dat, rema, sch_in, mark_id, add_id, rat, token, req_dat, due, depart,
  rec_Dat, rej, rej_rea, comp, remind) VALUES
 ('33.8960,35.4830', 1, 1, DATEADD(DAY, -7, LOCALTIMESTAMP), NULL, NULL, 1, 1, 4.5, '',
  DATEADD(MINUTE, 5, DATEADD(DAY, -7, LOCALTIMESTAMP)), DATEADD(MINUTE, 35, DATEADD(DAY, -7, LOCALTIMESTAMP)),
  DATEADD(MINUTE, 20, DATEADD(DAY, -7, LOCALTIMESTAMP)), DATEADD(MINUTE, 40, DATEADD(DAY, -7, LOCALTIMESTAMP)), FALSE, NULL, TRUE, 0),
 (NULL, 2, 1, DATEADD(DAY, -2, LOCALTIMESTAMP), NULL, NULL, 2, 2, 0, '', NULL, NULL, NULL, NULL, TRUE, 'Ordered by mistake', FALSE, 0),
 ('33.8960,35.4830', 3, 1, DATEADD(DAY, -1, LOCALTIMESTAMP), 'Please call before arriving', NULL, 1, 1, 0, '',
  DATEADD(MINUTE, 3, DATEADD(DAY, -1, LOCALTIMESTAMP)), DATEADD(MINUTE, 30, DATEADD(DAY, -1, LOCALTIMESTAMP)),
  DATEADD(MINUTE, 15, DATEADD(DAY, -1, LOCALTIMESTAMP)), DATEADD(MINUTE, 32, DATEADD(DAY, -1, LOCALTIMESTAMP)), FALSE, NULL, FALSE, 0),
 ('33.8960,35.4830', 4, 1, DATEADD(MINUTE, -60, LOCALTIMESTAMP), NULL, NULL, 1, 1, 0, '',
  DATEADD(MINUTE, -55, LOCALTIMESTAMP), DATEADD(MINUTE, 20, LOCALTIMESTAMP), NULL, NULL, FALSE, NULL, FALSE, 1),
 ('33.8940,35.5010', 5, 1, DATEADD(MINUTE, -10, LOCALTIMESTAMP), 'Ring twice', NULL, 1, 2, 0, '', NULL, NULL, NULL, NULL, FALSE, NULL, FALSE, 0),
 (NULL, 6, 1, DATEADD(MINUTE, -5, LOCALTIMESTAMP), NULL,
  FORMATDATETIME(DATEADD(DAY, 1, LOCALTIMESTAMP), 'MM/dd/yyyy') || ' 10:00:00 AM', 3, 1, 0, '', NULL, NULL, NULL, NULL, FALSE, NULL, FALSE, 0);
INSERT INTO EFSM_ORD_DET (ord_id, ite_id, qua, pric, rema) VALUES
 (1, 101, 2, 1500, ''), (1, 103, 1, 2000, ''),
 (2, 202, 3, 3000, ''),
 (3, 102, 1, 4500, ''), (3, 105, 6, 750, ''),
 (4, 101, 1, 1500, ''), (4, 104, 4, 1000, ''), (4, 106, 1, 6000, ''),
 (5, 105, 2, 750, ''), (5, 103, 2, 2000, ''),
 (6, 101, 3, 1500, '');

-- the chat of order 4: demo (1) and Samir (2), an agent of Green Valley; a picture and a voice note
INSERT INTO EFSM_CHAT (id, ord_id, fro_id, fro_nam, mes, dat, rec, rea, audio, video) VALUES
 (1, 4, 1, 'Demo User', 'Hello, can you add a bag of ice?', DATEADD(MINUTE, -50, LOCALTIMESTAMP),
  DATEADD(MINUTE, -49, LOCALTIMESTAMP), DATEADD(MINUTE, -48, LOCALTIMESTAMP), '', ''),
 (2, 4, 2, 'Samir Haddad', 'Sure, no problem. Is this one fine?', DATEADD(MINUTE, -45, LOCALTIMESTAMP),
  DATEADD(MINUTE, -44, LOCALTIMESTAMP), NULL, '', ''),
 (3, 4, 2, 'Samir Haddad', '', DATEADD(MINUTE, -44, LOCALTIMESTAMP), DATEADD(MINUTE, -43, LOCALTIMESTAMP), NULL, '', 'chat_img1.jpg'),
 (4, 4, 1, 'Demo User', '', DATEADD(MINUTE, -40, LOCALTIMESTAMP), NULL, NULL, 'chat_aud1.wav', '');

INSERT INTO EFSM_FAQ (id, que, ans, add_que, add_ans) VALUES
 (1, 'How do I order?', 'Pick a market, tap the items you want, then open the basket and send the order.\nThe market confirms it and tells you the delivery time.',
  'كيف أطلب؟', 'اختر متجراً واضغط على السلع التي تريدها، ثم افتح السلة وأرسل الطلب.\nيؤكد المتجر الطلب ويحدد وقت التسليم.'),
 (2, 'How much is the delivery?', 'Every market sets its own delivery charge.\n@delexample@',
  'كم تكلفة التوصيل؟', 'لكل متجر تكلفة توصيل خاصة به.'),
 (3, 'Can I cancel an order?', 'Yes, as long as the market has not sent it yet: open the order and press Cancel.',
  'هل يمكنني إلغاء الطلب؟', 'نعم، طالما لم يرسله المتجر بعد: افتح الطلب واضغط إلغاء.');

INSERT INTO EFSM_ADDS (serial, mark_id, tit, bod, img_typ, img_nam, details) VALUES
 (1, 1, 'Weekend Offer', '20% off all drinks this weekend', 'big', 'promo1', 'http://greenvalley.example/offers');
